/*
 * Wraps a Google Maps tile overlay as an MPITileOverlay, forwarding cache clearing, visibility,
 * removal, equality and hash code to it.
 */
package com.quadarix.googlemaps.internal

import com.quadarix.core.models.MPITileOverlay
import com.google.android.gms.maps.model.TileOverlay as GoogleTileOverlay

internal class TileOverlay(private val tileOverlay: GoogleTileOverlay) : MPITileOverlay {
    override fun clearTileCache() = tileOverlay.clearTileCache()

    override fun equals(other: Any?) = tileOverlay.equals(other)

    override fun hashCode() = tileOverlay.hashCode()

    override fun isVisible() = tileOverlay.isVisible

    override fun remove() = tileOverlay.remove()

    override fun setVisible(visible: Boolean) = tileOverlay.setVisible(visible)
}
