/*
 * Adds a polygon to the map and records it among the view state's polygons.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.PolygonOptions

/**
 * Appends, so polygons added earlier stay in the list.
 */
internal fun ViewState.addPolygon(map: GoogleMap, options: PolygonOptions) {
    val polygon = map.addPolygon(options)
    polygons += polygon
}
