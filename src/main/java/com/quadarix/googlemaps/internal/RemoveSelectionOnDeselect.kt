/*
 * Takes the current selection polygon off the map when the selection ends.
 */
package com.quadarix.googlemaps.internal

internal fun MapRenderer.removeSelectionOnDeselect() {
    // Does nothing when there is no selection polygon.
    selectionPolygon?.remove()
}
