/*
 * A handle returned by addTileOverlay, used to refresh, hide, show or remove the overlay.
 */
package com.quadarix.core.models;

/**
 * A tile overlay added to the map.
 */
public interface MPITileOverlay {

    void clearTileCache();

    void remove();

    void setVisible(boolean visible);

    boolean isVisible();
}
