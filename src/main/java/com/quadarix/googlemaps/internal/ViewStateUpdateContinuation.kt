package com.quadarix.googlemaps.internal

import oc.c_2
import qc.s_2

/**
 * Appends, so polygons added earlier stay in the list.
 */
internal fun ViewState.addPolygon(converter: c_2, shape: s_2) {
    val polygon = converter.d(shape)
    polygons += polygon
}
