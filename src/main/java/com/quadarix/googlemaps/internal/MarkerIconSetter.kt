/*
 * Sets a marker's icon from a bitmap, as a reusable function object that renderers apply to
 * markers.
 */
package com.quadarix.googlemaps.internal

import android.graphics.Bitmap

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker

internal class MarkerIconSetter(private val bitmap: Bitmap) : (Marker) -> Unit {
    /**
     * The bitmap is converted again on every call, so one instance can be applied to many markers.
     */
    override fun invoke(marker: Marker) {
        // BitmapDescriptorFactory can only be used after the maps SDK is initialized, which
        // ContextInitializer does.
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
    }
}
