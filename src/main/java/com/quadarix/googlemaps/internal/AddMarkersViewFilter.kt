/*
 * Creates a ViewState for each view model that the renderer does not already show and that has a
 * marker, polygon or 2D model, and stores it under the model's id.
 */
package com.quadarix.googlemaps.internal

import com.quadarix.core.MPViewModel

internal class AddMarkersViewFilter(private val models: List<MPViewModel>, private val mapRenderer: MapRenderer, private val views: MutableMap<String, ViewState>) {
    fun filter(){
        models.forEach { mpViewModel ->
            if(!mapRenderer.mViews.containsKey(mpViewModel.id)){
                if (mpViewModel.propertyData.hasMarker() || mpViewModel.propertyData.hasPolygon() || mpViewModel.propertyData.has2DModel()) {
                    views[mpViewModel.id] = ViewState(mpViewModel, mapRenderer.mainDispatcher, mapRenderer.ioDispatcher)
                }
            }
        }
    }
}
