package com.quadarix.googlemaps.internal

import oc.c_2
import qc.m_2

/**
 * Replaces any previous overlay, and the id is set only when the converter returns non-null.
 */
internal fun ViewState.updateGroundOverlay(converter: c_2, model: m_2) {
    groundOverlay = converter.b(model)
    groundOverlay?.c(id)
}
