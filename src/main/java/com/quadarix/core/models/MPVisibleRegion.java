/*
 * An immutable value with public final fields, filled corner by corner by MPProjection. When the
 * map is tilted the four corners need not form a rectangle, so latLngBounds is kept alongside them
 * as the rectangle that holds them all.
 */
package com.quadarix.core.models;

/**
 * The part of the map the camera shows: its four corners and the bounds that hold them.
 */
public class MPVisibleRegion {

    public final MPLatLng nearLeft;
    public final MPLatLng nearRight;
    public final MPLatLng farLeft;
    public final MPLatLng farRight;
    public final MPLatLngBounds latLngBounds;

    public MPVisibleRegion(MPLatLng nearLeft, MPLatLng nearRight, MPLatLng farLeft, MPLatLng farRight, MPLatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
