/*
 * Takes the current selection polygon off the map ahead of a redraw.
 */
package com.quadarix.googlemaps.internal

internal fun MapRenderer.removeSelectionBeforeRedraw() {
    // Does nothing when there is no selection polygon.
    selectionPolygon?.remove()
}
