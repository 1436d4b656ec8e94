// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// makes the CameraUpdate objects GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Builds updates without any setup, whereas the SDK's factory throws until the Maps SDK has been
 * initialized; null arguments throw NullPointerException here, and only five of the SDK's update
 * kinds exist.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        if (cameraPosition == null) {
            throw new NullPointerException("cameraPosition must not be null");
        }
        return new CameraUpdate(CameraUpdate.POSITION, cameraPosition, null, 0f, null, 0, 0, 0);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate(CameraUpdate.LAT_LNG, null, latLng, 0f, null, 0, 0, 0);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate(CameraUpdate.LAT_LNG_ZOOM, null, latLng, zoom, null, 0, 0, 0);
    }

    /** Fits the bounds to the map view, less the map's padding and {@code padding} on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds must not be null");
        }
        return new CameraUpdate(CameraUpdate.BOUNDS, null, null, 0f, bounds, 0, 0, padding);
    }

    /** Fits the bounds to a width x height box, less {@code padding} on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds must not be null");
        }
        return new CameraUpdate(CameraUpdate.BOUNDS_SIZED, null, null, 0f, bounds, width, height, padding);
    }
}
