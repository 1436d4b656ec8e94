package com.quadarix.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the given tasks one after another on a single background thread
 */
final class SingleThreadExecutor {

    private final ExecutorService executor;

    /**
     * One worker thread, so tasks run one at a time in submission order.
     */
    SingleThreadExecutor() {
        executor = Executors.newSingleThreadExecutor();
    }

    void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
