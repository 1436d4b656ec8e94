/*
 * Carries no result value, only the outcome; the error alone tells success from failure.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

public interface OnResultReadyListener {
    /**
     * Called when the work is done, with null on success or the MIError that stopped it.
     */
    void onResultReady(MIError error);
}
