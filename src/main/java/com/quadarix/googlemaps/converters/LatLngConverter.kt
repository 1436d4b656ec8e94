/*
 * Converts coordinates, one at a time or as lists, between the SDK's and Google Maps' types. The
 * object holds the conversions and the extensions delegate to it.
 */
package com.quadarix.googlemaps.converters

import com.google.android.gms.maps.model.LatLng
import com.quadarix.core.models.MPLatLng

object LatLngConverter {
    /**
     * Converts a [MPLatLng] into a google maps [LatLng]
     */
    @JvmStatic
    fun toLatLng(mpLatLng: MPLatLng): LatLng {
        // Google Maps' LatLng clamps latitude to -90 to 90 and wraps longitude into -180 to 180,
        // so a longitude of 190 becomes -170 and a round trip can change values.
        return LatLng(mpLatLng.lat, mpLatLng.lng)
    }

    /**
     * Converts a google maps [LatLng] into a [MPLatLng]
     */
    @JvmStatic
    fun toMPLatLng(latLng: LatLng): MPLatLng {
        return MPLatLng(latLng.latitude, latLng.longitude)
    }
}

internal fun MPLatLng.toLatLng(): LatLng = LatLngConverter.toLatLng(this)

internal fun LatLng.toMPLatLng(): MPLatLng = LatLngConverter.toMPLatLng(this)

/**
 * Converts a ring of [MPLatLng] into google maps [LatLng], in the same order.
 */
internal fun List<MPLatLng>.toLatLngList(): List<LatLng> = map { it.toLatLng() }
