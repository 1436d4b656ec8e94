// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// what a tile overlay asks for the tile at x, y and zoom.
package com.google.android.gms.maps.model;

/**
 * Unlike the Maps SDK's TileProvider, this stub lacks the NO_TILE constant.
 */
public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
