package com.quadarix.googlemaps.converters.internal

import com.quadarix.core.models.MPTileOverlayOptions
import com.quadarix.googlemaps.internal.TileProvider

import qc.d0_2

object TileOverlayOptionsConverter {
    /**
     * Converts a [MPTileOverlayOptions] into a google maps [d0_2]
     *
     * @param mpTileOverlayOptions the [MPTileOverlayOptions] to convert
     *
     * @return A corresponding [d0_2]
     */
    @JvmStatic
    fun toTileOverlayOptions(mpTileOverlayOptions: MPTileOverlayOptions): d0_2 {

        // Each option is copied straight across, but the tile provider is wrapped in a new
        // TileProvider on every call, so two conversions never share a wrapper.
        return d0_2()
            .h(mpTileOverlayOptions.fadeIn)
            .Z(mpTileOverlayOptions.isVisible)
            .O(TileProvider(mpTileOverlayOptions.tileProvider))
            .P(mpTileOverlayOptions.transparency)
            .d0(mpTileOverlayOptions.zIndex)
    }
}
