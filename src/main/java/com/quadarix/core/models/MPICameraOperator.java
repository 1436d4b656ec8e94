/*
 * The camera operations a map provider implements: animated and instant moves to a point, to a
 * point with a zoom, to fit a bounds rectangle, or to a full MPCameraPosition, plus reads of the
 * current position and projection.
 */
package com.quadarix.core.models;

import com.quadarix.core.MPIProjection;

/**
 * Moves the map camera, at once (move) or animated (animate). Padding, width and height are in
 * pixels, durations in milliseconds. Listener overloads report FINISHED or CANCELLED.
 */
public interface MPICameraOperator {

    /**
     * The overloads without a listener give no notice of whether the animation finished or was
     * cancelled.
     */
    void animateCamera(MPLatLng latLng);

    void animateCamera(MPLatLng latLng, MPCameraEventListener listener);

    void animateCamera(MPLatLng latLng, int duration, MPCameraEventListener listener);

    void animateCamera(MPLatLng latLng, float zoom);

    void animateCamera(MPLatLngBounds bounds, int padding);

    void animateCamera(MPLatLngBounds bounds, int padding, MPCameraEventListener listener);

    /**
     * Watch the argument order: duration comes before padding here, and both are ints, so swapping
     * them still compiles.
     */
    void animateCamera(MPLatLngBounds bounds, int duration, int padding, MPCameraEventListener listener);

    void animateCamera(MPCameraPosition cameraPosition);

    void animateCamera(MPCameraPosition cameraPosition, MPCameraEventListener listener);

    void animateCamera(MPCameraPosition cameraPosition, int duration, MPCameraEventListener listener);

    void moveCamera(MPLatLng latLng);

    void moveCamera(MPLatLng latLng, float zoom);

    void moveCamera(MPLatLngBounds bounds, int padding);

    void moveCamera(MPLatLngBounds bounds, int width, int height, int padding);

    void moveCamera(MPCameraPosition cameraPosition);

    MPCameraPosition getCameraPosition();

    MPIProjection getProjection();
}
