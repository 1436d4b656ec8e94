package com.quadarix.googlemaps.internal

import com.quadarix.core.MPTileProvider
import com.quadarix.googlemaps.converters.internal.TileConverter
import com.google.android.gms.maps.model.Tile as GoogleTile
import com.google.android.gms.maps.model.TileProvider as GoogleTileProvider

/**
 * Serves QuadaRix tiles to the map, converting each tile fetched for x, y and zoom with
 * TileConverter.
 */
internal class TileProvider(private val mpTileProvider: MPTileProvider) : GoogleTileProvider {
    override fun getTile(x: Int, y: Int, zoom: Int): GoogleTile {
        val tile = mpTileProvider.getTile(x, y, zoom)
        return TileConverter.toTile(tile)
    }
}
