/*
 * Moves a marker to a point and orders it by floor, as a function object that renderers apply to
 * markers.
 */
package com.quadarix.googlemaps.internal

import com.quadarix.core.MPPoint
import com.quadarix.googlemaps.converters.toLatLng

import com.google.android.gms.maps.model.Marker

internal class MarkerPositionSetter(private val point: MPPoint) : (Marker) -> Unit {
    /**
     * Position and floor index come from the same point, so the marker never pairs one point's
     * position with another's floor.
     */
    override fun invoke(marker: Marker) {
        marker.setPosition(point.latLng.toLatLng())
        // The floor index becomes the z-index, so a marker on floor 2 draws at 2.0, above a marker
        // on floor 1.
        marker.setZIndex(point.floorIndex.toFloat())
    }
}
