/*
 * Translates camera positions between the SDK's model and the Google Maps model field by field.
 * The target goes through the LatLng converters, while zoom, tilt and bearing pass through
 * unchanged.
 */
package com.quadarix.googlemaps.converters

import com.google.android.gms.maps.model.CameraPosition
import com.quadarix.core.models.MPCameraPosition

/**
 * Converts a [MPCameraPosition] into a google maps [CameraPosition]
 */
internal fun MPCameraPosition.toCameraPosition(): CameraPosition {
    return CameraPosition(target.toLatLng(), zoom, tilt, bearing)
}

/**
 * Converts a google maps [CameraPosition] into a [MPCameraPosition]
 */
internal fun CameraPosition.toMPCameraPosition(): MPCameraPosition {
    return MPCameraPosition.Builder()
        .setTarget(target.toMPLatLng())
        .setZoom(zoom)
        .setTilt(tilt)
        .setBearing(bearing)
        .build()
}
