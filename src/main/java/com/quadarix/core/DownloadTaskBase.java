/*
 * Base for download tasks: keeps a list of state listeners, and notifyState calls them in the
 * order they were added with the new TaskState. Subclasses implement execute.
 */
package com.quadarix.core;

import java.util.ArrayList;

abstract class DownloadTaskBase
{
    final ArrayList listeners = new ArrayList();

    final void addListener(OnStateChangedListener stateListener)
    {
        // A listener already present is not added again, so it hears each notifyState once.
        if (listeners.contains(stateListener))
        {
            return;
        }
        listeners.add(stateListener);
    }

    final void notifyState(TaskState taskState)
    {
        for (Object listener : listeners)
        {
            ((OnStateChangedListener) listener).onStateChanged(taskState);
        }
    }

    /**
     * Runs the task; the first callback when it starts, the second when it has ended.
     */
    abstract void execute(ExecutionCallback executionCallback, FinishedCallback finishedCallback);

    interface ExecutionCallback
    {
        void onExecute();
    }

    interface FinishedCallback
    {
        void onComplete();
    }
}
