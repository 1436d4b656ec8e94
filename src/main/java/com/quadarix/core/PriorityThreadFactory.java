package com.quadarix.core;

import java.util.concurrent.ThreadFactory;

/**
 * Creates threads that set their own priority to the default one before running their task
 */
final class PriorityThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(final Runnable runnable) {

        Runnable wrapperRunnable = new Runnable(){

            @Override
            public final void run() {
                try {
                    // Called inside the new thread because it sets the calling thread's priority.
                    // Failures are ignored so the task still runs.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                }
                catch (Throwable ignored){}
                runnable.run();
            }
        };
        // The thread is returned unstarted.
        return new Thread(wrapperRunnable);
    }
}
