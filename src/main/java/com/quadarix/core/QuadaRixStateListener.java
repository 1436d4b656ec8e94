/*
 * Package-private; states are plain ints, and the new state is passed first.
 */
package com.quadarix.core;

interface QuadaRixStateListener {
    /**
     * Receives the new and the previous state of QuadaRix.
     */
    void onStateChanged(int newState, int oldState);
}
