/*
 * project is the only method; because scaleX and scaleY are fixed at 1.0, it returns the unit
 * coordinates unchanged.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

/**
 * Normalized Web Mercator projection, with x and y in 0..1 for valid latitudes.
 */
final class MercatorProjection {

    final double scaleX = 1.0;
    final double scaleY = 1.0;

    /**
     * Project the lat lng to unit-based pixels
     *
     * @return projected point between 0 and 1
     */
    final ProjectedPoint project(MPLatLng latLng) {
        // Longitude -180..180 maps to 0..1. For example, 0 gives 0.5 and 90 gives 0.75.
        double x = latLng.getLng() * (1.0d / 360.0d) + 0.5d;

        double sinLat = Math.sin(Math.toRadians(latLng.getLat()));

        // Mercator y is inverted so north has smaller y. Latitude 0 gives 0.5, and the poles give
        // infinities.
        double y = 0.5d * Math.log((1.0d + sinLat) / (1.0d - sinLat));
        // For latitude 45, sinLat is about 0.7071, the log term halves to about 0.8814, and y
        // becomes 0.5 - 0.8814 / 2π, about 0.360.
        y = -y * (1.0d / (2 * Math.PI)) + 0.5d;

        return new ProjectedPoint(x * scaleX, y * scaleY);
    }

}
