/*
 * Implementations must accept a null argument as well as real details.
 */
package com.quadarix.core;

public interface OnAuthDetailsReadyListener {
    /**
     * Called with the sign-in details the gateway gave, or null when the gateway could not be
     * reached.
     */
    void onAuthDetailsReady(MPAuthDetails authDetails);
}
