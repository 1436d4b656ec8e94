/*
 * Signals completion only; the synced content itself is not passed to the callback.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

public interface OnSyncDataReadyListener {
    /**
     * Called when a content synchronization ends, with null or the MIError that stopped it.
     */
    void onSyncReady(MIError error);
}
