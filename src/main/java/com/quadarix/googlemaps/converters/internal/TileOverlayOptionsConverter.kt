package com.quadarix.googlemaps.converters.internal

import com.quadarix.core.models.MPTileOverlayOptions
import com.quadarix.googlemaps.internal.TileProvider

import com.google.android.gms.maps.model.TileOverlayOptions

object TileOverlayOptionsConverter {
    /**
     * Converts a [MPTileOverlayOptions] into a google maps [TileOverlayOptions]
     *
     * @param mpTileOverlayOptions the [MPTileOverlayOptions] to convert
     *
     * @return A corresponding [TileOverlayOptions]
     */
    @JvmStatic
    fun toTileOverlayOptions(mpTileOverlayOptions: MPTileOverlayOptions): TileOverlayOptions {

        // Each option is copied straight across, but the tile provider is wrapped in a new
        // TileProvider on every call, so two conversions never share a wrapper.
        return TileOverlayOptions()
            .fadeIn(mpTileOverlayOptions.fadeIn)
            .visible(mpTileOverlayOptions.isVisible)
            .tileProvider(TileProvider(mpTileOverlayOptions.tileProvider))
            .transparency(mpTileOverlayOptions.transparency)
            .zIndex(mpTileOverlayOptions.zIndex)
    }
}
