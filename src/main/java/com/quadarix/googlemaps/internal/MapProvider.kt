/*
 * Adapts a GoogleMap to the library's map provider interface, turning its markers, clicks, camera
 * events and tile overlays into the library's own model types. Location drawing goes to a
 * MapRenderer, routes go to a RouteRenderer created on first request, and camera and position work
 * go to helpers built on the same map. Most listener setters, rendering passes and the startup
 * settings are launched as coroutines on the main dispatcher, so they take effect after the call
 * returns. The one selected location is kept as an id and marker pair.
 */
package com.quadarix.googlemaps.internal

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MapStyleOptions
import com.quadarix.core.MPDirectionsServiceExternalInterface
import com.quadarix.core.MPDistanceMatrixServiceInterface
import com.quadarix.core.MPIPositionPresenter
import com.quadarix.core.MPIRouteRenderer
import com.quadarix.core.MPLocationViewModel
import com.quadarix.core.MPMapRendererConfig
import com.quadarix.core.MPViewModel
import com.quadarix.core.models.IInfoWindowAdapter
import com.quadarix.core.models.IOnMapClickListener
import com.quadarix.core.models.MPCameraEvent
import com.quadarix.core.models.MPCameraEventListener
import com.quadarix.core.models.MPICameraOperator
import com.quadarix.core.models.MPIMapProvider
import com.quadarix.core.models.MPITileOverlay
import com.quadarix.core.models.MPMapStyleOptions
import com.quadarix.core.models.MPOnGroundoverlayClickListener
import com.quadarix.core.models.MPOnInfoWindowClickListener
import com.quadarix.core.models.MPOnMarkerClickListener
import com.quadarix.core.models.MPTileOverlayOptions
import com.quadarix.googlemaps.MPMarker
import com.quadarix.googlemaps.R
import com.quadarix.googlemaps.converters.internal.TileOverlayOptionsConverter
import com.quadarix.googlemaps.converters.toMPLatLng
import com.quadarix.googlemaps.services.directions.DirectionsService
import com.quadarix.googlemaps.services.distancematrix.DistanceMatrixService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Both dispatchers are passed to the renderers this class creates, so a caller can supply its own
 * dispatchers in place of the main and IO defaults.
 */
class MapProvider internal constructor(
    private val mGoogleMap: GoogleMap,
    private val apiKey: String?,
    internal val context: Context,
    applyMapStyle: Boolean = true,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : MPIMapProvider {

    override val cameraOperator: MPICameraOperator = CameraOperator(mGoogleMap)

    /**
     * Holds the id and marker chosen by the last selectLocation run, so deselectLocation can hide
     * that marker's info window.
     */
    private var selectedLocation: Pair<String, Marker>? = null

    private val renderMutex = Mutex()

    /**
     * Converts the library options to Google options and wraps the result in TileOverlay; if the
     * map returns no overlay, the caller gets null.
     */
    override fun addTileOverlay(mpTileOverlayOptions: MPTileOverlayOptions): MPITileOverlay? {
        val tileOverlayOptions = TileOverlayOptionsConverter.toTileOverlayOptions(mpTileOverlayOptions)
        val tileOverlay = mGoogleMap.addTileOverlay(tileOverlayOptions)
        return if (tileOverlay != null) {
            TileOverlay(tileOverlay)
        } else {
            null
        }
    }

    /**
     * The renderer is cleared before the map itself, so it drops its own state for objects the map
     * removes next.
     */
    override fun clear() {
        mapRenderer.clear()
        mGoogleMap.clear()
    }

    override fun deselectLocation() {
        safeAccess(selectedLocation?.second)?.hideInfoWindow()
        selectedLocation = null
    }

    /**
     * Every view gets clear(); only a MapView also gets onDestroy and has its child views removed.
     */
    override fun destroyMap(mapView: View) {
        clear()

        (mapView as? MapView)?.also {
            it.onDestroy()
            it.removeAllViews()
        }
    }

    override val positionPresenter: MPIPositionPresenter = PositionPresenter(mGoogleMap)

    override val directionsService: MPDirectionsServiceExternalInterface = DirectionsService(apiKey, context)
    override val distanceMatrixService: MPDistanceMatrixServiceInterface = DistanceMatrixService(apiKey, context)

    private var routeRenderer: RouteRenderer? = null

    /**
     * The renderer is created on the first call and the same instance is returned afterwards. The
     * marker click listener reaches it through the nullable field, so route marker clicks are
     * forwarded only after this has been called once.
     */
    override fun getRouteRenderer(): MPIRouteRenderer {
        if (routeRenderer == null) {
            routeRenderer = RouteRenderer(mGoogleMap, context, mainDispatcher, ioDispatcher)
        }
        return routeRenderer as RouteRenderer
    }

    /**
     * Returns at once for a null id or an id with no rendered marker. Otherwise the marker is
     * looked up now, while the renderer's selection, the stored pair and the info window are
     * updated later in a coroutine on the main dispatcher.
     */
    override fun selectLocation(id: String?, showInfoWindow: Boolean, locationViewModel: MPLocationViewModel?) {
        if (id == null) return

        val marker = mapRenderer.getMarker(id) ?: return
        CoroutineScope(mainDispatcher).launch {
            mapRenderer.selectLocation(id, locationViewModel)
            selectedLocation = id to marker

            if (showInfoWindow) {
                safeAccess(marker)?.showInfoWindow()
            }
        }
    }

    /**
     * With a null adapter the map's own info window is restored; otherwise each Google marker is
     * wrapped in MPMarker before it reaches the adapter.
     */
    @SuppressLint("PotentialBehaviorOverride")
    override fun setInfoWindowAdapter(adapter: IInfoWindowAdapter?) {
        if (adapter == null) {
            mGoogleMap.setInfoWindowAdapter(null)
        } else {
            mGoogleMap.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                override fun getInfoContents(marker: Marker): View? = adapter.getInfoContents(MPMarker(marker))

                override fun getInfoWindow(marker: Marker): View? = adapter.getInfoWindow(MPMarker(marker))
            })
        }
    }

    /**
     * A null options value is passed on as null. The result is the map's own report of whether the
     * style was applied.
     */
    override fun setMapStyle(options: MPMapStyleOptions?): Boolean = mGoogleMap.setMapStyle(options?.let { MapStyleOptions(it.json) })

    /**
     * Google's move-start reasons are mapped one to one, and any unknown reason becomes
     * MOVE_STARTED_API_ANIMATION. A null listener still installs all four callbacks, which then do
     * nothing.
     */
    override fun setOnCameraEventListener(listener: MPCameraEventListener?) {
        CoroutineScope(mainDispatcher).launch {
            mGoogleMap.setOnCameraMoveStartedListener { reason ->
                listener?.onCameraEvent(
                    when (reason) {
                        GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE -> MPCameraEvent.MOVE_STARTED_GESTURE
                        GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION -> MPCameraEvent.MOVE_STARTED_API_ANIMATION
                        GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION -> MPCameraEvent.MOVE_STARTED_DEVELOPER_ANIMATION
                        else -> MPCameraEvent.MOVE_STARTED_API_ANIMATION
                    },
                )
            }

            mGoogleMap.setOnCameraMoveListener {
                listener?.onCameraEvent(MPCameraEvent.ON_MOVE)
            }

            mGoogleMap.setOnCameraMoveCanceledListener {
                listener?.onCameraEvent(MPCameraEvent.MOVE_CANCELLED)
            }

            mGoogleMap.setOnCameraIdleListener {
                listener?.onCameraEvent(MPCameraEvent.IDLE)
            }
        }
    }

    /**
     * The overlay's tag is cast to String, so it is expected to be a string or null.
     */
    override fun setOnGroundoverlayClickListener(listener: MPOnGroundoverlayClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            if (listener == null) {
                mGoogleMap.setOnGroundOverlayClickListener(null)
            } else {
                mGoogleMap.setOnGroundOverlayClickListener { groundOverlay ->
                    listener.onOverlayClicked(groundOverlay.getTag() as String?)
                }
            }
        }
    }

    @SuppressLint("PotentialBehaviorOverride")
    override fun setOnInfoWindowClickListener(listener: MPOnInfoWindowClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            mGoogleMap.setOnInfoWindowClickListener { listener?.onInfoWindowClick(MPMarker(it)) }
        }
    }

    /**
     * Close events are reported through the same onInfoWindowClick callback as clicks, so one
     * listener cannot tell the two apart.
     */
    override fun setOnInfoWindowCloseListener(listener: MPOnInfoWindowClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            mGoogleMap.setOnInfoWindowCloseListener { listener?.onInfoWindowClick(MPMarker(it)) }
        }
    }

    override fun setOnMapClickListener(listener: IOnMapClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            mGoogleMap.setOnMapClickListener { latLng ->
                listener?.onMapClick(latLng.toMPLatLng())
            }
        }
    }

    /**
     * Clicks on markers tagged START_MARKER or END_MARKER are first passed to the route renderer's
     * listener, if one exists. Every click then reaches the caller's listener, whose result is the
     * lambda's return value; under the Google Maps API, true consumes the click and stops the
     * default centering and info window.
     */
    @SuppressLint("PotentialBehaviorOverride")
    override fun setOnMarkerClickListener(listener: MPOnMarkerClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            if (listener == null) {
                mGoogleMap.setOnMarkerClickListener(null)
            } else {
                mGoogleMap.setOnMarkerClickListener { marker ->
                    when (marker.getTag()) {
                        "START_MARKER", "END_MARKER" -> {
                            routeRenderer?.onMarkerClickedListener?.onRouteMarkerClicked(marker.getTag() as String)
                        }
                        else -> {
                            // do nothing
                        }
                    }
                    listener.onMarkerClick(MPMarker(marker))
                }
            }
        }
    }

    /**
     * Padding is applied to the map right away, not through a coroutine.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        mGoogleMap.setPadding(left, top, right, bottom)
    }

    override fun setViewModels(
        locationViewModels: List<MPViewModel>,
        config: MPMapRendererConfig,
    ) {
        // A copy of the list is handed to the renderer, so later changes to the caller's list
        // cannot affect a pass that is already running. While one pass runs, a newer call waits
        // for the lock instead of running alongside it.
        CoroutineScope(mainDispatcher).launch {
            // One pass at a time: the passes share the renderer's stage flags.
            renderMutex.withLock {
                mapRenderer.renderLocations(locationViewModels.toMutableList(), config)
            }
        }
    }

    /**
     * Declared before mapRenderer, so the value is already set when MapRenderer is built with this
     * provider.
     */
    internal val screenDensity = context.resources.displayMetrics.density

    private val mapRenderer = MapRenderer(mGoogleMap, this, mainDispatcher, ioDispatcher)

    /**
     * Runs after all property initializers. The launched coroutine applies the bundled style only
     * when applyMapStyle is true, then turns off indoor maps, the level picker, the map toolbar
     * and 3D buildings.
     */
    init {
        CoroutineScope(mainDispatcher).launch {
            if (applyMapStyle) {
                mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.misdk_map_style))
            }

            mGoogleMap.setIndoorEnabled(false)
            mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(false)
            mGoogleMap.getUiSettings().setMapToolbarEnabled(false)
            mGoogleMap.setBuildingsEnabled(false)

            // Created only for the work its constructor does
            ContextInitializer(context)
        }
    }
}
