package com.quadarix.googlemaps.internal

internal fun MapRenderer.updateSelectionSecondContinuation() {
    // Does nothing when there is no selection polygon.
    selectionPolygon?.remove()
}
