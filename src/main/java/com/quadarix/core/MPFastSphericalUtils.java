/*
 * Flat-earth approximation for nearby points. updateReferenceLatitude computes the cosine of a
 * reference latitude once, and it scales every longitude difference in sqrDistance, distance and
 * bearing, so accuracy falls as points move away from that latitude. interpolate is static and
 * linear in degrees.
 */
package com.quadarix.core;

import androidx.annotation.NonNull;

import com.quadarix.core.models.MPLatLng;

/**
 * Quick distances and bearings over short spans: the Earth is taken as flat around a reference
 * latitude (an equirectangular projection), so one cosine serves every call.
 */
public class MPFastSphericalUtils {

    /**
     * Metres in one degree of latitude, derived from the Earth radius in GeoUtils.
     */
    private static final double METRES_PER_DEGREE = GeoUtils.EARTH_RADIUS_M * Math.PI / 180;

    private double cosRefLat;

    public MPFastSphericalUtils(double referenceLatitude) {
        updateReferenceLatitude(referenceLatitude);
    }

    public void updateReferenceLatitude(double referenceLatitude) {
        cosRefLat = Math.cos(Math.toRadians(referenceLatitude));
    }

    /**
     * @return the squared distance in square metres
     */
    public double sqrDistance(double lat1, double lng1, double lat2, double lng2) {
        double dy = (lat2 - lat1) * METRES_PER_DEGREE;
        // Longitude degrees shrink with latitude: at a reference of 60° the cosine is 0.5, so
        // 0.001° of longitude counts half as far as 0.001° of latitude.
        double dx = (lng2 - lng1) * cosRefLat * METRES_PER_DEGREE;
        // Returned squared so that comparisons can skip the square root.
        return dx * dx + dy * dy;
    }

    /**
     * @return the distance in metres
     */
    public double distance(@NonNull MPLatLng from, @NonNull MPLatLng to) {
        return Math.sqrt(sqrDistance(from.getLat(), from.getLng(), to.getLat(), to.getLng()));
    }

    /**
     * @return the bearing from one point to the other, in degrees clockwise from north
     */
    public double bearing(@NonNull MPLatLng from, @NonNull MPLatLng to) {
        // atan2(east, north) gives 0 for due north and 90 for due east; results lie in -180 to
        // 180, so due west is -90, not 270.
        return Math.toDegrees(Math.atan2((to.getLng() - from.getLng()) * cosRefLat, to.getLat() - from.getLat()));
    }

    /**
     * @return the point the given fraction of the way from one point to the other (0 gives from,
     * 1 gives to)
     */
    @NonNull
    public static MPLatLng interpolate(@NonNull MPLatLng from, @NonNull MPLatLng to, double fraction) {
        return new MPLatLng(from.getLat() + (to.getLat() - from.getLat()) * fraction,
                from.getLng() + (to.getLng() - from.getLng()) * fraction);
    }
}
