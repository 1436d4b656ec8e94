/*
 * Supplies MapControl with its context, map provider, map view and optional settings; the nullable
 * Boolean getters let unset be told apart from false.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.Nullable;

import com.quadarix.core.models.IInfoWindowAdapter;
import com.quadarix.core.models.MPIMapProvider;

/**
 * What MapControl.create needs to put a solution on a map: the map provider and its view, and the
 * settings of the map. A null setting keeps MapControl's default.
 */
public interface MPIMapConfig {

    Context getContext();

    MPIMapProvider getMapProvider();

    View getMapView();

    /**
     * Boxed Boolean, so null can keep the default instead of meaning false.
     */
    @Nullable
    Boolean getShowFloorSelector();

    @Nullable
    Boolean getTileFadeInEnabled();

    @Nullable
    Boolean getShowInfoWindowOnClickedLocation();

    @Nullable
    Boolean getShowUserPosition();

    /**
     * The typeface, colour ("#RRGGBB") and halo of the location labels; used only when both the
     * typeface and the halo setting are given.
     */
    @Nullable
    Typeface getFontTypeface();

    @Nullable
    String getFontColor();

    @Nullable
    Boolean getShowFontHalo();

    /**
     * @return the label text size; 0 or less keeps the default
     */
    int getFontTextSize();

    @Nullable
    MPFloorSelectorInterface getFloorSelector();

    @Nullable
    MPClusterIconAdapter getClusterIconAdapter();

    /**
     * When this is null, MapControl uses MPDefaultInfoWindow, which shows the location name.
     */
    @Nullable
    IInfoWindowAdapter getInfoWindowAdapter();
}
