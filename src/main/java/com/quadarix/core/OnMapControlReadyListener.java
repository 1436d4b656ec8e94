package com.quadarix.core;

import androidx.annotation.Nullable;

import com.quadarix.core.errors.MIError;

/**
 * Told when a MapControl created with MapControl.create is ready, or why it could not be made so.
 */
public interface OnMapControlReadyListener {
    /**
     * @param mapControl the MapControl, or null when it could not be created
     * @param error      null on success, else the MIError that stopped it
     */
    void onMapControlReady(@Nullable MapControl mapControl, @Nullable MIError error);
}
