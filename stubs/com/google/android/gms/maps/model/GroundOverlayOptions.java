// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// the settings a ground overlay is added with: an image placed by its centre and its size in
// metres (anchor 0.5/0.5, as the SDK's default), bearing, z-index, clickable.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLng location;
    float width;
    float height;
    float bearing;
    float zIndex;
    boolean visible = true;
    boolean clickable;

    public GroundOverlayOptions() {
    }

    public GroundOverlayOptions image(BitmapDescriptor imageDescriptor) {
        if (imageDescriptor == null) {
            throw new NullPointerException("imageDescriptor must not be null");
        }
        this.image = imageDescriptor;
        return this;
    }

    public GroundOverlayOptions position(LatLng location, float width, float height) {
        if (location == null) {
            throw new NullPointerException("Location must be specified");
        }
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Width and Height must be non-negative");
        }
        this.location = location;
        this.width = width;
        this.height = height;
        return this;
    }

    public GroundOverlayOptions bearing(float bearing) {
        this.bearing = ((bearing % 360.0f) + 360.0f) % 360.0f;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public GroundOverlayOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }
}
