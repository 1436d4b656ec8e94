/*
 * Hides a marker by clearing its visibility; the marker itself stays on the map.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.model.Marker

/**
 * Holds no state, so one shared instance serves every marker.
 */
internal object MarkerHider : (Marker) -> Unit {
    override fun invoke(marker: Marker) {
        marker.setVisible(false)
    }
}
