/*
 * Adapts a google Projection to MPIProjection, using the converter extension functions to turn
 * MPLatLng into google LatLng and back. Zoom and max zoom are fixed when the object is built. The
 * visible region and the screen conversions are delegated to the stored projection on each call.
 */
package com.quadarix.googlemaps

import android.graphics.Point
import com.google.android.gms.maps.Projection
import com.quadarix.core.MPIProjection
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPVisibleRegion
import com.quadarix.googlemaps.converters.toLatLng
import com.quadarix.googlemaps.converters.toMPLatLng
import com.quadarix.googlemaps.converters.toMPLatLngBounds

/**
 * A snapshot of a google map's projection and zoom. Google draws the map for the zoom it shows,
 * so the native zoom is the zoom itself.
 *
 * @param projection The [Projection] of the map when the snapshot was taken.
 */
class MPProjection(val projection: Projection, private val zoom: Float, private val maxZoom: Float) : MPIProjection {

    override fun getZoom(): Float = zoom

    override fun getMaxZoom(): Float = maxZoom

    override fun getNativeZoom(): Float = zoom

    override fun getVisibleRegion(): MPVisibleRegion {
        // Each corner and the bounds are converted into new MP objects, so the result shares no
        // objects with the google region.
        val region = projection.visibleRegion
        return MPVisibleRegion(
            region.nearLeft.toMPLatLng(),
            region.nearRight.toMPLatLng(),
            region.farLeft.toMPLatLng(),
            region.farRight.toMPLatLng(),
            region.latLngBounds.toMPLatLngBounds(),
        )
    }

    /**
     * Converts to a google LatLng, asks the projection for the screen point, and returns google's
     * Point as is.
     */
    override fun toScreenLocation(latLng: MPLatLng): Point = projection.toScreenLocation(latLng.toLatLng())

    override fun fromScreenLocation(point: Point): MPLatLng = projection.fromScreenLocation(point).toMPLatLng()
}
