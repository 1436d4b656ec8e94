/*
 * An immutable point with value equality. Two points are equal when both coordinates compare equal
 * under Double.compare, and hashCode combines the same two doubles so it agrees with equals.
 */
package com.quadarix.core.models;

import androidx.annotation.NonNull;

/**
 * A geographical point: latitude and longitude in degrees.
 */
public class MPLatLng {

    private final double lat;
    private final double lng;

    public MPLatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public MPLatLng(@NonNull MPLatLng latLng) {
        this(latLng.lat, latLng.lng);
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MPLatLng)) {
            return false;
        }
        MPLatLng other = (MPLatLng) o;
        // Double.compare treats NaN as equal to itself and treats 0.0 as different from -0.0. So
        // new MPLatLng(0.0, 5) does not equal new MPLatLng(-0.0, 5), and two NaN points are equal.
        return Double.compare(lat, other.lat) == 0 && Double.compare(lng, other.lng) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(lat) + Double.hashCode(lng);
    }

    @NonNull
    @Override
    public String toString() {
        return "MPLatLng{lat=" + lat + ", lng=" + lng + '}';
    }
}
