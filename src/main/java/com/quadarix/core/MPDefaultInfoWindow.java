/*
 * Fallback info window adapter that builds a plain TextView holding the marker's location name,
 * found by marker id through QuadaRix. getInfoWindow always returns null, so the map keeps its own
 * frame around these contents.
 */
package com.quadarix.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.quadarix.core.models.IInfoWindowAdapter;
import com.quadarix.core.models.MPIMarker;

/**
 * The info window MapControl uses when the config gives none: the name of the location in the
 * map's default window frame, at most half as wide as the map view.
 */
final class MPDefaultInfoWindow implements IInfoWindowAdapter {

    private final Context context;
    private final ViewGroup mapView;

    MPDefaultInfoWindow(Context context, ViewGroup mapView) {
        this.context = context;
        this.mapView = mapView;
    }

    /**
     * @return null for a marker of no location, so the map shows its own contents
     */
    @Nullable
    @Override
    public View getInfoContents(MPIMarker marker) {
        // A marker without an id, or whose id matches no location, gets no contents.
        MPLocation location = marker.getId() != null ? QuadaRix.getLocationById(marker.getId()) : null;
        if (location == null) {
            return null;
        }
        TextView name = new TextView(context);
        name.setText(location.getName());
        // Width is 0 before layout, so the cap applies only once the map view is measured; a 1080
        // px map limits the name to 540 px.
        if (mapView != null && mapView.getWidth() > 0) {
            name.setMaxWidth(mapView.getWidth() / 2);
        }
        return name;
    }

    @Nullable
    @Override
    public View getInfoWindow(MPIMarker marker) {
        return null;
    }
}
