/*
 * Adds a ground overlay to the map for a view state and tags the overlay with the state's id.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.GroundOverlayOptions

/**
 * Replaces any previous overlay, and the id is set only when the map returns non-null.
 */
internal fun ViewState.updateGroundOverlay(map: GoogleMap, options: GroundOverlayOptions) {
    groundOverlay = map.addGroundOverlay(options)
    groundOverlay?.setTag(id)
}
