package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

final class GeoUtils {

    /**
     * Mean Earth radius in meters. Every distance and angle conversion in this class uses it.
     */
    static final double EARTH_RADIUS_M = 6371009d;
    /**
     * Converts meters to radians of arc. For example, 6371009 m is 1 radian.
     */
    private static final double RAD_PER_M = 1 / EARTH_RADIUS_M;

    /**
     * Calculates a destination point given start point, initial bearing (deg) and distance (meters).
     *
     * @param from     Start {@link MPLatLng}
     * @param distance Distance travelled, in meters.
     * @param bearing  Initial bearing in degrees from north.
     * @return Destination point.
     */
    public static MPLatLng destination(MPLatLng from, double distance, double bearing) {
        // Angular distance is distance divided by radius. For example, 1000 m is about 0.000157
        // rad.
        double sinDelta = Math.sin(distance * RAD_PER_M);
        double cosDelta = Math.cos(distance * RAD_PER_M);
        double b = Math.toRadians(bearing);
        final double lat1 = Math.toRadians(from.getLat());
        final double lng1 = Math.toRadians(from.getLng());
        final double sinLat1 = Math.sin(lat1);
        final double cosLat1 = Math.cos(lat1);
        double sinLat2 = sinLat1 * cosDelta + cosLat1 * sinDelta * Math.cos(b);
        // atan2 keeps the longitude change in the correct quadrant for any bearing.
        double lng2 = lng1 + Math.atan2(Math.sin(b) * sinDelta * cosLat1, cosDelta - sinLat1 * sinLat2);

        // normalize to -90..+90° and -180..+180°
        return new MPLatLng(
                wrap(Math.toDegrees(Math.asin(sinLat2)), -90, 90),
                wrap(Math.toDegrees(lng2), -180, 180));
    }

    /**
     * Haversine Distance - returns the distance between two latitude/longitude points (in meters)
     * following the great-circle curvature of the Earth. This is an approximation.
     *
     * @param l1 {@link MPLatLng}  first point
     * @param l2 {@link MPLatLng}  second point
     * @return double The distance between two latitude/longitude points (in meters)
     */
    public static double haversineDistance(MPLatLng l1, MPLatLng l2) {

        final double lat1 = Math.toRadians(l1.getLat());
        final double lng1 = Math.toRadians(l1.getLng());

        final double lat2 = Math.toRadians(l2.getLat());
        final double lng2 = Math.toRadians(l2.getLng());

        final double dLat = (lat1 - lat2);
        final double dLng = (lng1 - lng2);

        final double sinLat = Math.sin(dLat * 0.5);
        final double sinLng = Math.sin(dLng * 0.5);

        final double a = sinLat * sinLat + sinLng * sinLng * Math.cos(lat1) * Math.cos(lat2);

        // This is the asin form of haversine. atan2Distance computes the same quantity using
        // atan2.
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }

    /**
     * Wrap a number in a range, using a remainder that is always positive.
     */
    static double wrap(double n, double min, double max) {
        // Values already in [min, max) are returned unchanged. Otherwise the span is added before
        // the second % because Java's remainder keeps the sign of n. For example, wrap(190, -180,
        // 180) = -170, and max itself maps to min.
        return (n >= min && n < max) ? n : ((((n - min) % (max - min)) + (max - min)) % (max - min) + min);
    }

    /**
     * Computes the same great-circle distance as haversineDistance, but derives the central angle
     * with atan2 instead of asin.
     */
    public static double atan2Distance(MPLatLng l1, MPLatLng l2) {
        final double lat1 = l1.getLat();
        final double lng1 = l1.getLng();

        final double lat2 = l2.getLat();
        final double lng2 = l2.getLng();

        final double dLatRad = Math.toRadians(lat2 - lat1);
        final double dLongRad = Math.toRadians(lng2 - lng1);

        double sinDeltaLatDiv2 = Math.sin(dLatRad / 2);
        double sinDeltaLongDiv2 = Math.sin(dLongRad / 2);

        // Square of half the straight line chord distance between both points.
        double a = (sinDeltaLatDiv2 * sinDeltaLatDiv2)
                + (Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2))
                * sinDeltaLongDiv2 * sinDeltaLongDiv2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS_M * c;
    }
}
