package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.GroundOverlayOptions

/**
 * Replaces any previous overlay, and the id is set only when the converter returns non-null.
 */
internal fun ViewState.updateGroundOverlay(converter: GoogleMap, model: GroundOverlayOptions) {
    groundOverlay = converter.addGroundOverlay(model)
    groundOverlay?.setTag(id)
}
