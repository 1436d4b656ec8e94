/*
 * Common view of map items for moving the camera: a point offers a position, and an area also
 * offers bounds to fit.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLngBounds;

/**
 * Something with a place on the map that the camera can go to: a point, or an area with bounds.
 */
public interface MPEntity {
    /**
     * @return true for a point, which has no area to fit
     */
    boolean isPoint();

    /**
     * @return the position, on the floor the entity is shown on
     */
    MPPoint getPosition();

    MPLatLngBounds getBounds();
}
