package com.quadarix.googlemaps.internal

import com.quadarix.core.MPPoint
import com.quadarix.googlemaps.converters.toLatLng

import qc.o_2

internal class SafeApplyAnchorLambda(private val point: MPPoint) : (o_2) -> Unit {
    /**
     * Position and floor index come from the same point, so the marker never pairs one point's
     * position with another's floor.
     */
    override fun invoke(marker: o_2) {
        marker.p(point.latLng.toLatLng())
        marker.v(point.floorIndex)
    }
}
