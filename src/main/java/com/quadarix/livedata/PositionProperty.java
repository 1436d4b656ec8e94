/*
 * Immutable value built within the package from a live update, holding the floor and the point
 * read from it.
 */
package com.quadarix.livedata;

import com.quadarix.core.MPPoint;

/**
 * The position of an asset, read from a live update's "floor" and "coordinates" properties.
 */
public class PositionProperty {
    private final int floor;
    private final MPPoint position;
    private final LiveUpdate liveUpdate;

    PositionProperty(int floor, MPPoint position, LiveUpdate liveUpdate) {
        this.floor = floor;
        this.position = position;
        this.liveUpdate = liveUpdate;
    }
}
