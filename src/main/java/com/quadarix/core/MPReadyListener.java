/*
 * A callback with no result or error, invoked when the task it was handed to has finished.
 */
package com.quadarix.core;

/**
 * Told when a task has finished.
 */
public interface MPReadyListener {
    void onResult();
}
