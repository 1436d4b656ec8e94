/*
 * Keeps process-wide background threads, each a LooperThread with its own message queue, plus a
 * growable thread pool, all created together on the first getInstance call. The static post
 * methods trigger that creation lazily, then hand the runnable to the matching thread, where it
 * runs inline if the caller is already on that thread. shutdown quits the threads and the pool and
 * clears the singleton, so the next post or execute builds a fresh set.
 */
package com.quadarix.core;

import android.os.Looper;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// No public methods allowed here
final class BackgroundExecutor
{
    private static BackgroundExecutor instance;
    private static boolean initialized;

    private static LooperThread networkThread;
    private static LooperThread locationThread;
    private static LooperThread mainThread;
    private static LooperThread inputOutputThread;
    private static LooperThread renderThread;
    private static LooperThread renderLoopThread;
    private static LooperThread mainHandlerThread;
    public static final int NONE = 0;

    private final ThreadPoolExecutor executor;

    /**
     * Locks on the class so concurrent first callers build only one instance; the constructor
     * fills the static thread fields as a side effect.
     */
    static BackgroundExecutor getInstance()
    {
        synchronized (BackgroundExecutor.class)
        {
            if (instance == null)
            {
                instance = new BackgroundExecutor();
            }
            return instance;
        }
    }

    static void postInputOutput( Runnable r )
    {
        if( !initialized )
        {
            getInstance();
        }
        inputOutputThread.post( r );
    }

    static void postRenderLoop( Runnable r )
    {
        if( !initialized )
        {
            getInstance();
        }
        renderLoopThread.post( r );
    }

    static void postRender( Runnable r )
    {
        if( !initialized )
        {
            getInstance();
        }
        renderThread.post( r );
    }

    static void postLocation( Runnable r )
    {
        if( !initialized )
        {
            getInstance();
        }
        locationThread.post( r );
    }

    static void postMain( Runnable r )
    {
        if( !initialized )
        {
            getInstance();
        }
        mainThread.post( r );
    }

    static boolean isLocationThread()
    {
        if( !initialized )
        {
            getInstance();
        }
        // Compares thread ids rather than loopers; the id was captured when the LooperThread
        // started its own thread.
        return( Thread.currentThread().getId() == (locationThread.getThreadId()) );
    }

    static boolean isMainThread()
    {
        if( !initialized )
        {
            getInstance();
        }
        // The main thread is recognised by its looper, since that LooperThread wraps the main
        // looper instead of owning a thread.
        return( mainHandlerThread.isCurrentThread() );
    }

    static boolean isRenderThread()
    {
        if( !initialized )
        {
            getInstance();
        }
        return( Thread.currentThread().getId() == (renderThread.getThreadId()) );
    }

    private BackgroundExecutor()
    {
        networkThread = new LooperThread("MISDKNetworkThread");
        mainThread = new LooperThread("MISDKMainThread");
        locationThread = new LooperThread("MISDKLocationServiceThread");
        inputOutputThread = new LooperThread("MISDKInputOutputThread");
        renderThread = new LooperThread("MISDKRenderThread" );
        renderLoopThread = new LooperThread("MISDKRenderLoop");
        mainHandlerThread = new LooperThread(Looper.getMainLooper());
        initialized = true;
        executor = createExecutor();
    }

    private static final int poolSize;

    static
    {
        int count = Runtime.getRuntime().availableProcessors();
        // Eight or more processors give half of them as core threads, e.g. 8 gives 4 and 16 gives
        // 8; fewer give 3.
        poolSize = count > 7 ? (count/2) : 3;
    }

    private static ThreadPoolExecutor createExecutor()
    {
        // A SynchronousQueue holds no tasks, so each execute hands off to an idle thread or starts
        // a new one, with no upper bound; threads above the core count exit after 20 idle seconds.
        return new ThreadPoolExecutor(
                poolSize,
                Integer.MAX_VALUE,
                20, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new PriorityThreadFactory() );
    }

    final void shutdown()
    {
        networkThread.quit();
        locationThread.quit();
        mainThread.quit();
        mainHandlerThread.quit();
        inputOutputThread.quit();
        executor.shutdownNow();
        // Clearing these makes the next post or execute call build new threads and a new pool.
        instance = null;
        initialized = false;
    }

    static void execute(Runnable runnable)
    {
        // Tasks are dropped without error when the pool is shut down or rejects them.
        if (!getInstance().executor.isShutdown())
        {
            try
            {
                getInstance().executor.execute(runnable);
            }
            catch (RejectedExecutionException e)
            {
                // Rejected tasks are dropped
            }
        }
    }

    static void postMainLooper( Runnable r )
    {
        mainHandlerThread.post( r );
    }

}
