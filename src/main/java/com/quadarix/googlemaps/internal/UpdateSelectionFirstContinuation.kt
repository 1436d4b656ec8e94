package com.quadarix.googlemaps.internal

internal fun MapRenderer.updateSelectionFirstContinuation() {
    // Does nothing when there is no selection polygon.
    selectionPolygon?.remove()
}
