package com.quadarix.core.models;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * Supplies the views shown in a marker's info window.
 */
public interface IInfoWindowAdapter {

    /**
     * The contents drawn inside the default window frame, or null for the default contents.
     */
    @Nullable
    View getInfoContents(MPIMarker marker);

    /**
     * The whole window, or null to use the default frame with getInfoContents.
     */
    @Nullable
    View getInfoWindow(MPIMarker marker);
}
