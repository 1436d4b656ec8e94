// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// a snapshot of the map's projection. Web Mercator with 256 px tiles (the world is
// 256 * 2^zoom px wide); the camera target sits at the centre of the map view less the map's
// padding. Tilt and bearing are not taken into account.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE_SIZE = 256.0;

    private final double worldSize;
    private final double targetX;
    private final double targetY;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, int paddingLeft, int paddingTop,
            int paddingRight, int paddingBottom) {
        this.worldSize = TILE_SIZE * Math.pow(2.0, camera.zoom);
        this.targetX = x(camera.target.longitude, worldSize);
        this.targetY = y(camera.target.latitude, worldSize);
        this.centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
        this.centerY = paddingTop + (height - paddingTop - paddingBottom) / 2.0;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude, worldSize) - targetX;
        // The copy of the world nearest to the camera target.
        dx -= worldSize * Math.rint(dx / worldSize);
        double dy = y(location.latitude, worldSize) - targetY;
        return new Point((int) Math.round(centerX + dx), (int) Math.round(centerY + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        return at(point.x, point.y);
    }

    /**
     * The corners come from the flat projection, so the far and near edges always span the same
     * width, where in the SDK the far edge widens once the camera is tilted.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = at(0, 0);
        LatLng farRight = at(width, 0);
        LatLng nearLeft = at(0, height);
        LatLng nearRight = at(width, height);
        double west = targetLongitude(-centerX);
        double east = targetLongitude(width - centerX);
        LatLngBounds bounds;
        if (east - west >= 360.0) {
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0),
                    new LatLng(farRight.latitude, Math.nextDown(180.0)));
        } else {
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, west),
                    new LatLng(farRight.latitude, east));
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    private double targetLongitude(double screenDx) {
        return lng(targetX + screenDx, worldSize);
    }

    private LatLng at(double screenX, double screenY) {
        double wx = targetX + (screenX - centerX);
        double wy = targetY + (screenY - centerY);
        return new LatLng(lat(wy, worldSize), lng(wx, worldSize));
    }

    static double x(double longitude, double worldSize) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    static double y(double latitude, double worldSize) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
    }

    static double lng(double x, double worldSize) {
        return x / worldSize * 360.0 - 180.0;
    }

    static double lat(double y, double worldSize) {
        double n = Math.PI - 2.0 * Math.PI * y / worldSize;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
