/*
 * Converts bounding boxes between the SDK's and Google Maps' types by converting the south-west
 * and north-east corners with the LatLng converters. Each corner keeps its role in both
 * directions.
 */
package com.quadarix.googlemaps.converters

import com.google.android.gms.maps.model.LatLngBounds
import com.quadarix.core.models.MPLatLngBounds

object LatLngBoundsConverter {
    /**
     * Converts a [MPLatLngBounds] into a google maps [LatLngBounds]
     */
    @JvmStatic
    fun toLatLngBounds(mpLatLngBounds: MPLatLngBounds): LatLngBounds {
        return LatLngBounds(mpLatLngBounds.southWest.toLatLng(), mpLatLngBounds.northEast.toLatLng())
    }

    /**
     * Converts a google maps [LatLngBounds] into a [MPLatLngBounds]
     */
    @JvmStatic
    fun toMPLatLngBounds(latLngBounds: LatLngBounds): MPLatLngBounds {
        return MPLatLngBounds(latLngBounds.southwest.toMPLatLng(), latLngBounds.northeast.toMPLatLng())
    }
}

/**
 * Both extensions delegate to the object, so Kotlin and Java callers run the same conversion.
 */
internal fun MPLatLngBounds.toLatLngBounds(): LatLngBounds = LatLngBoundsConverter.toLatLngBounds(this)

internal fun LatLngBounds.toMPLatLngBounds(): MPLatLngBounds = LatLngBoundsConverter.toMPLatLngBounds(this)
