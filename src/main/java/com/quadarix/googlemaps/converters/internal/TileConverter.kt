package com.quadarix.googlemaps.converters.internal

import com.quadarix.core.models.MPTile

import com.google.android.gms.maps.model.Tile

internal object TileConverter {
    /**
     * Converts a [MPTile] into a google maps [Tile]
     *
     * @param mpTile the [MPTile] to convert
     *
     * @return A corresponding [Tile]
     */
    @JvmStatic
    fun toTile(mpTile: MPTile): Tile {
        // Width, height and data are handed over unchanged and in that order, with no scaling or
        // validation.
        return Tile(
            mpTile.width,
            mpTile.height,
            mpTile.data,
        )
    }
}
