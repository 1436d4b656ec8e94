package com.quadarix.googlemaps.converters.internal

import com.quadarix.core.models.MPTile

import qc.b0_2

internal object TileConverter {
    /**
     * Converts a [MPTile] into a google maps [b0_2]
     *
     * @param mpTile the [MPTile] to convert
     *
     * @return A corresponding [b0_2]
     */
    @JvmStatic
    fun toTile(mpTile: MPTile): b0_2 {
        // Width, height and data are handed over unchanged and in that order, with no scaling or
        // validation.
        return b0_2(
            mpTile.width,
            mpTile.height,
            mpTile.data,
        )
    }
}
