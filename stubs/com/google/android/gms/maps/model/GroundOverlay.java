// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// an image laid on the map. It keeps its image, position, size, bearing, z-index, visibility,
// clickability and tag; getBounds() is the box its size in metres covers around its position
// (bearing ignored), which the stand-in map uses for clicks. remove() takes it off its map. The
// constructor is the stand-in's own.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private static final double EARTH_RADIUS_M = 6371009.0;

    private final Collection<? super GroundOverlay> owner;
    private final BitmapDescriptor image;
    private final LatLng position;
    private final float width;
    private final float height;
    private final float bearing;
    private final float zIndex;
    private boolean visible;
    private final boolean clickable;
    private Object tag;

    /** Made by the stand-in GoogleMap, which lists it in {@code owner} until it is removed. */
    public GroundOverlay(GroundOverlayOptions options, Collection<? super GroundOverlay> owner) {
        if (options.image == null) {
            throw new IllegalArgumentException("Options doesn't specify an image");
        }
        if (options.location == null) {
            throw new IllegalArgumentException("Options doesn't specify a position");
        }
        this.owner = owner;
        this.image = options.image;
        this.position = options.location;
        this.width = options.width;
        this.height = options.height;
        this.bearing = options.bearing;
        this.zIndex = options.zIndex;
        this.visible = options.visible;
        this.clickable = options.clickable;
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getBearing() {
        return bearing;
    }

    public LatLngBounds getBounds() {
        double halfLat = Math.toDegrees(height / 2.0 / EARTH_RADIUS_M);
        double cos = Math.max(1e-9, Math.cos(Math.toRadians(position.latitude)));
        double halfLng = Math.toDegrees(width / 2.0 / (EARTH_RADIUS_M * cos));
        return new LatLngBounds(
                new LatLng(position.latitude - halfLat, position.longitude - halfLng),
                new LatLng(position.latitude + halfLat, position.longitude + halfLng));
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
