package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

final class NearestPointCalculator {

    /**
     * Returns the point on a segment that is nearest to the src point, computed on projected coordinates.
     *
     * @param src - The source point
     * @param begin - The segment start
     * @param end - The segment end
     * @return The MPLatLng that is closest to the source point on the segment
     */
    static MPLatLng nearestPointOnSegment(MPLatLng src, MPLatLng begin, MPLatLng end) {
        // The nearest point is found in planar projected coordinates.
        MercatorProjection proj = new MercatorProjection();
        ProjectedPoint source = proj.project(src);
        ProjectedPoint segBegin = proj.project(begin);
        ProjectedPoint segEnd = proj.project(end);
        // Dot product of (source - begin) and (end - begin); dividing by the squared length gives
        // the fraction along the segment.
        double u = source.y * (segEnd.y - segBegin.y) + (source.x * (segEnd.x - segBegin.x) - segBegin.x * (segEnd.x - segBegin.x)) - segBegin.y * (segEnd.y - segBegin.y);
        double segLength = (segEnd.x - segBegin.x) * (segEnd.x - segBegin.x) + (segEnd.y - segBegin.y) * (segEnd.y - segBegin.y);

        // Checked before the division, which would give 0/0 = NaN.
        if (segEnd.x - segBegin.x == 0.0d && segEnd.y - segBegin.y == 0.0d) {
            // the segment is just a point
            return begin;
        }

        u = u / segLength;

        // Clamp to the ends of the segment
        if (u < 0.0d) {
            u = 0.0d;
        } else if (u > 1.0d) {
            u = 1.0d;
        }

        // Find the closest point
        double x = segBegin.x + u * (segEnd.x - segBegin.x);
        double y = segBegin.y + u * (segEnd.y - segBegin.y);

        // Inverts the projection by hand. Example: x=0.75 gives lng 90, and y=0.5 gives exp(0)=1,
        // atan(1)*2=90°, so lat 0.
        double lng = (x - 0.5d) * 360.0d;
        double latRad = 2.0d * Math.atan(Math.exp(-(0.5d - y) * 2.0d * Math.PI));
        double lat = 90.0d - Math.toDegrees(latRad);

        return new MPLatLng(lat, lng);
    }
}
