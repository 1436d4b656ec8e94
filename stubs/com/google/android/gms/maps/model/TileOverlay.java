// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// a tile layer on the map. It keeps its provider, visibility, fade-in, transparency and z-index
// (nothing is drawn, so clearTileCache() has no cache to clear); remove() takes it off its map.
// The constructor and getTileProvider() are the stand-in's own (for tests); the rest are SDK
// members.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {
    private final Collection<? super TileOverlay> owner;
    private final TileProvider tileProvider;
    private boolean visible;
    private final boolean fadeIn;
    private final float transparency;
    private final float zIndex;

    /** Made by the stand-in GoogleMap, which lists it in {@code owner} until it is removed. */
    public TileOverlay(TileOverlayOptions options, Collection<? super TileOverlay> owner) {
        this.owner = owner;
        this.tileProvider = options.tileProvider;
        this.visible = options.visible;
        this.fadeIn = options.fadeIn;
        this.transparency = options.transparency;
        this.zIndex = options.zIndex;
    }

    public void remove() {
        owner.remove(this);
    }

    public void clearTileCache() {
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getFadeIn() {
        return fadeIn;
    }

    public float getTransparency() {
        return transparency;
    }

    public float getZIndex() {
        return zIndex;
    }
}
