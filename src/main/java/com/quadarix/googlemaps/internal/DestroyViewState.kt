/*
 * Releases a renderer view state's resources through the view state's own destroy call.
 */
package com.quadarix.googlemaps.internal

/**
 * A null view state is ignored, so this can run for views that were never created.
 */
internal fun destroyViewState(viewState: ViewState?) {
    viewState?.destroy()
}
