// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// a camera change made by CameraUpdateFactory, which GoogleMap applies (see GoogleMap.resolve).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Keeps the update's values in package-private fields that GoogleMap reads directly, where the
 * SDK's CameraUpdate is an opaque handle.
 */
public final class CameraUpdate {
    static final int POSITION = 0;
    static final int LAT_LNG = 1;
    static final int LAT_LNG_ZOOM = 2;
    static final int BOUNDS = 3;
    static final int BOUNDS_SIZED = 4;

    final int kind;
    final CameraPosition position;
    final LatLng latLng;
    final float zoom;
    final LatLngBounds bounds;
    final int width;
    final int height;
    final int padding;

    CameraUpdate(int kind, CameraPosition position, LatLng latLng, float zoom, LatLngBounds bounds,
            int width, int height, int padding) {
        this.kind = kind;
        this.position = position;
        this.latLng = latLng;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
