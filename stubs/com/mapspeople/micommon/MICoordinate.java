// Stand-in for the maker's native common library (micommon), which can't be had: a coordinate
// (latitude, longitude in degrees).
package com.mapspeople.micommon;

public final class MICoordinate {
    private final double lat;
    private final double lng;

    public MICoordinate(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
