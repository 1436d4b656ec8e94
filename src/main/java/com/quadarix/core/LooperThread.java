/*
 * Wraps an Android looper and its handler so work can be posted to one thread: the name
 * constructor starts and owns a HandlerThread, while the looper constructor wraps an existing
 * looper such as the main one. post runs the task directly when the caller is already on that
 * looper, and otherwise queues it.
 */
package com.quadarix.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

// No public methods allowed here
final class LooperThread
{
    private HandlerThread thread;
    private Handler handler;
    private Looper looper;
    private long threadId;

    LooperThread( String name )
    {
        thread = new HandlerThread(name);
        thread.start();
        // getLooper blocks until the new thread has prepared its looper.
        looper = thread.getLooper();
        handler = new Handler(looper);
        threadId = thread.getId();
    }

    final long getThreadId()
    {
        return threadId;
    }

    final void post(Runnable r)
    {
        if (!isCurrentThread())
        {
            if (handler != null)
            {
                handler.post(r);
            }
            else
            {
                MPDebugLog.LogE(LooperThread.class.getSimpleName(), "Thread handler is null!");
            }
        }
        else
        {
            r.run();
        }
    }

    LooperThread( Looper looper )
    {
        handler = new Handler(looper);
        this.looper = looper;
    }

    final boolean isCurrentThread()
    {
        return Looper.myLooper() == looper;
    }

    final void quit()
    {
        if ( thread != null )
        {
            thread.quit();
        }
        looper = null;
        handler = null;
        thread = null;
    }

}
