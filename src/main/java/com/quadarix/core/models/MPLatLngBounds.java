/*
 * An immutable rectangle defined by two corners. Its Builder widens four running extremes as
 * points are included and turns them into the south-west and north-east corners on build.
 */
package com.quadarix.core.models;

import androidx.annotation.NonNull;

/**
 * A latitude/longitude aligned rectangle, given by its south-west and north-east corners.
 */
public class MPLatLngBounds {

    private final MPLatLng southWest;
    private final MPLatLng northEast;

    public MPLatLngBounds(@NonNull MPLatLng southWest, @NonNull MPLatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    @NonNull
    public MPLatLng getSouthWest() {
        return southWest;
    }

    @NonNull
    public MPLatLng getNorthEast() {
        return northEast;
    }

    @NonNull
    public MPLatLng getCenter() {
        // The center is the plain average of the corner coordinates, taken separately for latitude
        // and longitude. For example, a south-west corner of (10, 20) and a north-east corner of
        // (12, 24) give (11, 22).
        return new MPLatLng((southWest.getLat() + northEast.getLat()) / 2,
                (southWest.getLng() + northEast.getLng()) / 2);
    }

    /**
     * Grows a rectangle from the points it is given.
     */
    public static final class Builder {
        /**
         * The extremes start at the opposite infinities, so the first included point sets all four
         * at once.
         */
        private double south = Double.POSITIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        @NonNull
        public Builder include(@NonNull MPLatLng point) {
            south = Math.min(south, point.getLat());
            north = Math.max(north, point.getLat());
            west = Math.min(west, point.getLng());
            east = Math.max(east, point.getLng());
            return this;
        }

        /**
         * Throws if no point was included.
         */
        @NonNull
        public MPLatLngBounds build() {
            // Only a builder with no points leaves south at positive infinity, above north at
            // negative infinity. A single point gives south equal to north and a zero-size
            // rectangle.
            if (south > north) {
                throw new IllegalStateException("no points included");
            }
            return new MPLatLngBounds(new MPLatLng(south, west), new MPLatLng(north, east));
        }
    }
}
