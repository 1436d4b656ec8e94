/*
 * Projection for one camera: converts map coordinates to screen pixels and back, and exposes that
 * camera's zoom levels.
 */
package com.quadarix.core;

import android.graphics.Point;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPVisibleRegion;

/**
 * Converts between map coordinates and screen pixels for the camera it was taken from, and tells
 * that camera's zoom.
 */
public interface MPIProjection {

    float getZoom();

    float getMaxZoom();

    /**
     * The zoom level the map's content is drawn for; callers size content by the difference from
     * getZoom().
     */
    float getNativeZoom();

    MPVisibleRegion getVisibleRegion();

    /**
     * toScreenLocation and fromScreenLocation work in opposite directions for the same camera.
     */
    Point toScreenLocation(MPLatLng latLng);

    MPLatLng fromScreenLocation(Point point);
}
