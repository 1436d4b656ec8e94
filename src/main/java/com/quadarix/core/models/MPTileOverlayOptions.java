/*
 * Fluent options passed to MPIMapProvider.addTileOverlay. Each setter returns this, so calls can
 * be chained.
 */
package com.quadarix.core.models;

import com.quadarix.core.MPTileProvider;

/**
 * How to add a tile overlay: where its tiles come from, its z-index and whether tiles fade in. The
 * overlay is visible and opaque.
 */
public class MPTileOverlayOptions {

    /**
     * Until its setter is called, tileProvider is null and zIndex is 0.
     */
    private MPTileProvider tileProvider;
    private float zIndex;
    /**
     * Fade-in defaults to true, so only setFadeIn(false) turns it off.
     */
    private boolean fadeIn = true;

    public MPTileOverlayOptions setTileProvider(MPTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public MPTileOverlayOptions setZIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MPTileOverlayOptions setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
        return this;
    }

    public MPTileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean getFadeIn() {
        return fadeIn;
    }

    /**
     * Visibility and transparency are fixed: isVisible always returns true and getTransparency
     * always returns 0, and neither has a setter.
     */
    public boolean isVisible() {
        return true;
    }

    public float getTransparency() {
        return 0f;
    }
}
