/*
 * Wraps a latitude-longitude box for a region of the map and estimates its area on the ground from
 * haversine distances.
 */
package com.quadarix.core;

import androidx.annotation.NonNull;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

/**
 * A rectangular part of the map, by its south-west and north-east corners.
 */
public class MPMapExtend {

    private final MPLatLngBounds bounds;

    public MPMapExtend(@NonNull MPLatLngBounds bounds) {
        this.bounds = bounds;
    }

    public MPMapExtend(@NonNull MPLatLng southWest, @NonNull MPLatLng northEast) {
        this(new MPLatLngBounds(southWest, northEast));
    }

    @NonNull
    public MPLatLngBounds toLatLngBounds() {
        return bounds;
    }

    /**
     * @return the area in square metres: the north-south side times the east-west side at the
     * middle latitude
     */
    public double area() {
        MPLatLng sw = bounds.getSouthWest();
        MPLatLng ne = bounds.getNorthEast();
        // The east-west side is measured at the middle latitude, because an east-west span shrinks
        // toward the poles; the north-south side is measured along the west edge. The product
        // treats the box as a flat rectangle, so it is an estimate.
        double midLat = (sw.getLat() + ne.getLat()) / 2;
        return GeoUtils.haversineDistance(sw, new MPLatLng(ne.getLat(), sw.getLng()))
                * GeoUtils.haversineDistance(new MPLatLng(midLat, sw.getLng()), new MPLatLng(midLat, ne.getLng()));
    }
}
