/*
 * An immutable camera state that can only be created through the nested Builder, because the
 * constructor is private. The Builder collects target, zoom, tilt and bearing in any order. Each
 * call to build copies the current values into a new instance, so one Builder can produce several
 * positions, and changing the Builder afterwards does not affect positions already built.
 */
package com.quadarix.core.models;

/**
 * Where the map camera looks: its target, zoom, tilt and bearing (both in degrees).
 */
public class MPCameraPosition {

    private final MPLatLng target;
    private final float zoom;
    private final float tilt;
    private final float bearing;

    private MPCameraPosition(MPLatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public MPLatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }

    public float getTilt() {
        return tilt;
    }

    public float getBearing() {
        return bearing;
    }

    public static final class Builder {
        /**
         * Fields left unset keep Java defaults: target stays null, and zoom, tilt and bearing stay
         * 0. So calling build with no setters gives a position with no target at zoom 0.
         */
        private MPLatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder setTarget(MPLatLng target) {
            this.target = target;
            return this;
        }

        public Builder setZoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder setTilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder setBearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public MPCameraPosition build() {
            return new MPCameraPosition(target, zoom, tilt, bearing);
        }
    }
}
