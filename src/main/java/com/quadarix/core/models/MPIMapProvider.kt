/*
 * The contract between the SDK and a concrete map. The SDK reads the camera operator, the position
 * presenter, and the directions and distance matrix services as properties. It draws through the
 * route renderer, tile overlays and setViewModels, and registers listeners through setters that
 * each accept null.
 */
package com.quadarix.core.models

import android.view.View
import com.quadarix.core.MPDirectionsServiceExternalInterface
import com.quadarix.core.MPDistanceMatrixServiceInterface
import com.quadarix.core.MPIPositionPresenter
import com.quadarix.core.MPIRouteRenderer
import com.quadarix.core.MPLocationViewModel
import com.quadarix.core.MPMapRendererConfig
import com.quadarix.core.MPViewModel

/**
 * A map that the SDK draws on: camera, rendering, selection, listeners and the map's own services.
 * Written in Kotlin so that an implementation can override the services as properties.
 */
interface MPIMapProvider {

    val cameraOperator: MPICameraOperator

    val positionPresenter: MPIPositionPresenter

    val directionsService: MPDirectionsServiceExternalInterface

    val distanceMatrixService: MPDistanceMatrixServiceInterface

    fun getRouteRenderer(): MPIRouteRenderer

    /**
     * The returned overlay is nullable, so callers must handle the case where the map did not add
     * one.
     */
    fun addTileOverlay(mpTileOverlayOptions: MPTileOverlayOptions): MPITileOverlay?

    fun clear()

    fun deselectLocation()

    fun destroyMap(mapView: View)

    fun selectLocation(id: String?, showInfoWindow: Boolean, locationViewModel: MPLocationViewModel?)

    fun setInfoWindowAdapter(adapter: IInfoWindowAdapter?)

    /**
     * A null options value removes custom styling. Returns whether the style was applied.
     */
    fun setMapStyle(options: MPMapStyleOptions?): Boolean

    fun setOnCameraEventListener(listener: MPCameraEventListener?)

    fun setOnGroundoverlayClickListener(listener: MPOnGroundoverlayClickListener?)

    fun setOnInfoWindowClickListener(listener: MPOnInfoWindowClickListener?)

    /**
     * The close listener uses the same MPOnInfoWindowClickListener type as the click listener, so
     * one implementation can serve both; it receives the marker either way.
     */
    fun setOnInfoWindowCloseListener(listener: MPOnInfoWindowClickListener?)

    fun setOnMapClickListener(listener: IOnMapClickListener?)

    fun setOnMarkerClickListener(listener: MPOnMarkerClickListener?)

    /**
     * Takes left, top, right, bottom in that order, unlike Viewport, which stores top, start,
     * bottom, end.
     */
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int)

    fun setViewModels(locationViewModels: List<MPViewModel>, config: MPMapRendererConfig)
}
