/*
 * Embeds a Google MapView as a Flutter platform view and bridges a named method channel between
 * Dart and the indoor-map SDK. The constructor reads keys and start coordinates, registers the
 * channel handler and requests the map. onMapReady then builds a MapControl, and its creation
 * callback wires the click listeners and a directions renderer. Dart calls go through onMethodCall
 * to private helpers for solution loading, positioning, filters, display rules, selection, zoom
 * and routing. Clicks, route results and readiness go back through channel.invokeMethod. Several
 * handlers use lateinit fields (map, mapControl, directionsRenderer), so they throw
 * UninitializedPropertyAccessException if called before onMapReady and the MapControl callback
 * have run.
 */
package map

import android.content.Context
import android.view.View

import com.google.android.gms.maps.model.LatLng
import com.quadarix.core.MPCollisionHandling
import com.quadarix.core.MPDirectionsRenderer
import com.quadarix.core.MPDirectionsService
import com.quadarix.core.MPDisplayRule
import com.quadarix.core.MPFilter
import com.quadarix.core.MPFilterBehavior
import com.quadarix.core.MPLocation
import com.quadarix.core.MPOnMapClickListener
import com.quadarix.core.MPPoint
import com.quadarix.core.MPQuery
import com.quadarix.core.MPRoute
import com.quadarix.core.MPSelectionBehavior
import com.quadarix.core.MapControl
import com.quadarix.core.QuadaRix
import com.quadarix.core.OnLegSelectedListener
import com.quadarix.core.OnRouteResultListener
import com.quadarix.core.errors.MIError
import com.quadarix.core.models.MPIMarker
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPOnMarkerClickListener
import com.quadarix.googlemaps.MPMapConfig
import com.quadarix.googlemaps.converters.LatLngBoundsConverter
import com.quadarix.googlemaps.converters.LatLngConverter
import com.parkpnp.parkoffice.R

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.platform.PlatformView

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback

/**
 * Acts as its own listener for map readiness, channel calls, route results, leg selection and
 * marker or map clicks, so all SDK callbacks land on this instance.
 */
class MapController(
    private val context: Context,
    args: Map<String, Any>?,
    messenger: BinaryMessenger
) : PlatformView, OnMapReadyCallback, MethodCallHandler, OnRouteResultListener, OnLegSelectedListener,
    MPOnMarkerClickListener, MPOnMapClickListener {

    /**
     * Only onCreate, onResume and onDestroy are forwarded to this view here.
     */
    private val mapView: MapView = MapView(context)
    private val channel: MethodChannel
    /**
     * A Flutter channel only receives messages sent under the identical name, so the Dart side
     * must use this exact string.
     */
    private val channelName: String = "quadarix_methodchannel"
    /**
     * Started and stopped by the navigate, stopNavigate and togglePositioning calls; its
     * latestPosition answers getLatestPosition.
     */
    private val positionProvider = PositionProvider(context)
    private var quadaRixKey: String = ""
    private var googleMapsKey: String = ""
    /**
     * A start latitude of exactly 0.0 skips the initial camera move in onMapReady.
     */
    private var startLatitude: Double
    private var startLongitude: Double

    /**
     * Replaced with a fresh instance on every renderRoute call.
     */
    private lateinit var directionsService: MPDirectionsService
    /**
     * Assigned only inside the MapControl creation callback, so nextLeg, previousLeg and
     * clearRoute need that callback to have succeeded.
     */
    private lateinit var directionsRenderer: MPDirectionsRenderer
    private lateinit var map: GoogleMap
    private lateinit var mapControl: MapControl

    /**
     * Stays false through the first successful load, so only later loads rebuild the MapControl.
     */
    private var solutionLoaded: Boolean = false
    /**
     * Collects every location fetched by setDisplayRules, with repeats if the same IDs are sent
     * twice; resetDisplayRules walks it.
     */
    private val locations: MutableList<MPLocation> = mutableListOf()

    init {
        // All four entries must be present with these exact types; a null args map or a missing
        // value fails the non-null cast and construction throws.
        quadaRixKey = args?.get("quadarix_key") as String
        googleMapsKey = args?.get("googlemaps_key") as String
        startLatitude = args?.get("map_start_latitude") as Double
        startLongitude = args?.get("map_start_longitude") as Double
        channel = MethodChannel(messenger, channelName)
        channel.setMethodCallHandler(this)
        // onMapReady runs later through this callback, so map is still unset when init finishes.
        mapView.getMapAsync(this)
        mapView.onCreate(null)
        // Tells Dart the handler is registered and calls can now be sent.
        channel.invokeMethod("mapControllerInitialized", null)
    }

    override fun getView(): View = mapView

    /**
     * Reports the marker's location ID and name to Dart; a marker that maps to no location sends
     * nothing.
     */
    override fun onMarkerClick(marker: MPIMarker): Boolean {
        mapControl.getLocation(marker)?.let { location ->
            val map = mutableMapOf<String, String>()
            map["locationId"] = location.locationId
            map["locationName"] = location.name
            channel.invokeMethod("onClick", map)
        }

        return false
    }

    /**
     * Only the first clicked location is reported, and an empty list sends a null payload so Dart
     * can clear its selection.
     */
    override fun onMapClick(latLng: MPLatLng, locations: List<MPLocation>): Boolean {
        if (locations.isEmpty()) {
            // this will handle sending null result, if clicked on anything else other than locations
            CoroutineScope(Dispatchers.Main).launch {
                channel.invokeMethod("onClick", null)
            }
        } else {
            locations[0].let { location ->
                val map = mutableMapOf<String, String>()
                map["locationId"] = location.locationId
                map["locationName"] = location.name
                CoroutineScope(Dispatchers.Main).launch {
                    channel.invokeMethod("onClick", map)
                }
            }
        }
        return false
    }

    override fun onLegSelected(legNumber: Int) {
    }

    /**
     * On error nothing is sent. On success the route is drawn and Dart gets the first leg index
     * and the leg count, e.g. a three-leg route sends {"activeIndex": 0.0, "legs": 3}.
     */
    override fun onRouteResult(response: MPRoute?, error: MIError?) {
        if (error == null) {
            CoroutineScope(Dispatchers.Main).launch {
                directionsRenderer.setRoute(response!!)
                response?.let { route ->
                    val map = mapOf(
                        "activeIndex" to 0.0, "legs" to route.legs.size
                    )
                    channel.invokeMethod("onRouteCreated", map)
                    // something went wrong
                } ?: print("No route available try again later")

            }
        }
    }

    /**
     * Tears down the SDK globally before destroying the map view.
     */
    override fun dispose() {
        QuadaRix.destroy()
        mapView?.onDestroy()
    }

    /**
     * Stores the map, resumes the view and builds MapControl without moving to the default venue.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        mapView.onResume()
        createMapControl(false)
        // Google Maps padding is left, top, right, bottom in pixels, keeping map controls clear of
        // 120 px on the left and 180 px at the bottom.
        map.setPadding(120, 0, 0, 180)
        if (startLatitude != 0.0) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(startLatitude, startLongitude), 15.0f))
        }
    }

    /**
     * Turns each SDK location into a map of three string entries; a null externalId becomes an
     * empty string.
     */
    fun getLocationsByExternalIds(externalIds: List<String>): List<Map<String, String>> =
        QuadaRix.getLocationsByExternalIds(externalIds).map {
            mutableMapOf<String, String>().apply {
                put("locationName", it.name)
                put("locationId", it.locationId)
                put("externalId", it.externalId ?: "")
            }
        }

    /**
     * Every branch answers result exactly once. initialize answers later, from the load callback,
     * and unknown names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> {
                // The key of the solution to load. createMapControl uses the Google Maps key given
                // to the constructor.
                val solutionKey = call.arguments<String>()
                // The first load skips rebuilding because onMapReady already created MapControl.
                // The flag is set after the check, so only reloads recreate it on the main thread.
                // mapContentReady is sent after every successful load.
                QuadaRix.load(context.applicationContext, solutionKey!!) { error ->
                    if (error == null) {

                        if (solutionLoaded) {
                            CoroutineScope(Dispatchers.Main).launch {
                                createMapControl(false)
                            }
                        }
                        CoroutineScope(Dispatchers.Main).launch {
                            channel.invokeMethod("mapContentReady", null)
                        }
                        solutionLoaded = true
                        result.success("success")


                        // something went wrong
                    } else {
                        result.error(error.code.toString(), error.message, "could not load solution")
                    }
                }
            }
            "navigate" -> {
                // Needs map from onMapReady; this does the same thing as togglePositioning with
                // true.
                positionProvider.startPositioning(map)
                QuadaRix.setPositionProvider(positionProvider)
                result.success("success")
            }
            "stopNavigate" -> {
                positionProvider.stopPositioning()
                QuadaRix.setPositionProvider(null)
                result.success("success")
            }
            "dispose" -> {
                destroyMapControl()
                result.success(true)
            }
            "getLatestPosition" -> {
                // floorIndex is sent as a Double to match the other numeric fields; with no fix
                // yet, Dart gets a 404 error.
                val position = positionProvider.latestPosition?.point
                position?.let {
                    val map = mutableMapOf<String, Any>()
                    map["latitude"] = it.lat
                    map["longitude"] = it.lng
                    map["floorIndex"] = it.floorIndex.toDouble()
                    result.success(map)
                } ?: result.error("404", "No position available", "try again later")
            }
            "getLocationsByExternalIds" -> {
                val externalIds = call.arguments<List<String>>()
                result.success(getLocationsByExternalIds(externalIds!!))
            }
            "applyFilter" -> {
                // Both arguments must be present, otherwise error code 1 is returned.
                val filterIDs = call.argument<List<String>>("locationIDs")
                val showArea = call.argument<Boolean>("showArea")
                if (filterIDs != null && showArea != null) {
                    applyFilter(filterIDs, showArea)
                    result.success("success")
                } else {
                    result.error("1", "Some or all parameters are null", null)
                }
            }
            "clearRoute" -> {
                clearRoute()
                result.success("success")
            }
            "deselect" -> {
                deselectLocation()
                result.success("success")
            }
            "togglePositioning" -> {
                // Any value other than true, including null, stops positioning.
                val enable = call.arguments<Boolean>()
                if (enable == true) {
                    positionProvider.startPositioning(map)
                    QuadaRix.setPositionProvider(positionProvider)
                } else {
                    positionProvider.stopPositioning()
                    QuadaRix.setPositionProvider(null)
                }
                result.success("success")
            }

            "renderRoute" -> {
                val latitude = call.argument<Double>("latitude")
                val longitude = call.argument<Double>("longitude")
                // Optional; renderRoute falls back to floor 0.0.
                val floorIndex = call.argument<Double>("floorIndex")
                val locationId = call.argument<String>("locationId")

                if (latitude != null && longitude != null && locationId != null) {
                    renderRoute(latitude, longitude, floorIndex, locationId)
                    // Success is reported once the query is issued; the actual route reaches Dart
                    // later through onRouteResult as onRouteCreated.
                    result.success("Route Created")
                } else {
                    result.error("1", "Some or all parameters are null", null)
                }
            }
            "zoomToLocation" -> {
                val locationID = call.arguments<String>()
                // Answers true if the location was found and the camera moved, false otherwise.
                result.success(zoomToLocation(locationID!!))
            }
            "selectLocation" -> {
                val locationID = call.arguments<String>()
                // selectLocation always answers true.
                result.success(selectLocation(locationID!!))
            }
            "setDisplayRules" -> {
                val locationIDs = call.argument<List<String>>("locationIDs")
                val available = call.argument<Boolean>("available")
                if (locationIDs != null && available != null) {
                    setDisplayRules(locationIDs, available)
                    result.success("success")
                } else {
                    result.error("1", "Some or all parameters are null", null)
                }
            }
            "clearDisplayRules" -> {
                resetDisplayRules()
                result.success("success")
            }
            "nextLeg" -> {
                // Moves the renderer's active leg; it needs a renderer created by a successful
                // MapControl callback.
                directionsRenderer.nextLeg()
                result.success("success")
            }
            "previousLeg" -> {
                directionsRenderer.previousLeg()
                result.success("success")
            }

            else -> result.notImplemented()
        }
    }

    /**
     * The config enables the user position dot and floor selector. On failure nothing is assigned,
     * so a first failure leaves mapControl and directionsRenderer uninitialized.
     */
    private fun createMapControl(moveToDefaultVenue: Boolean) {
        MapControl.create(
            MPMapConfig.Builder(context, map, googleMapsKey, mapView)
                .setShowUserPosition(true)
                .setShowFloorSelector(true).build()
        ) { mapControl: MapControl?, error: MIError? ->
            if (error == null && mapControl != null) {
                this.mapControl = mapControl
                mapControl.setOnMarkerClickListener(this)
                this.mapControl.setOnMapClickListener(this)
                // Through MapControl: the map's own camera listener is the SDK's, which drives the
                // render pass.
                mapControl.addOnCameraEventListener {
                    QuadaRix.getSolution()?.config?.setCollisionHandling(MPCollisionHandling.ALLOW_OVERLAP)
                }
                MPDirectionsRenderer.ACTION_NAMES
                // Built on the new control, so a reload replaces the renderer and any route drawn
                // on the old one.
                directionsRenderer = MPDirectionsRenderer(this.mapControl)
                // move the camera to the bounds of the default venue

                val defaultVenue =
                    QuadaRix.getVenues()?.defaultVenue
                // The second newLatLngBounds argument is padding in pixels around the venue
                // bounds.
                if (defaultVenue != null && moveToDefaultVenue) {
                    CoroutineScope(Dispatchers.Main).launch {
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(LatLngBoundsConverter.toLatLngBounds(defaultVenue.bounds!!), 19))
                    }
                }
            }
        }
    }

    private fun renderRoute(
        latitude: Double, longitude: Double, floorIndex: Double?, locationId: String
    ) {

        // The travel mode and listener are set before the query so its result reaches
        // onRouteResult.
        directionsService = MPDirectionsService(context)
        directionsService.setTravelMode("DRIVING")
        directionsService.setRouteResultListener(this)
        // An unknown location, or one without a point, issues no query and so never triggers
        // onRouteResult.
        QuadaRix.getLocationById(locationId)?.point?.let {
            val point =
                MPPoint(latitude, longitude, floorIndex ?: 0.0)
            directionsService.query(point, it)
        }

    }

    /**
     * Custom properties defaultLat, defaultLng and defaultZoom override the location's own point
     * and zoom. They are parsed through toString, so a non-numeric value throws
     * NumberFormatException.
     */
    private fun zoomToLocation(id: String): Boolean {
        val location = QuadaRix.getLocationById(id)
        if (location != null) {
            val locationStartLat =
                location.getProperty("defaultLat")?.toString()
                    ?.toDouble()
            val locationStartLng =
                location.getProperty("defaultLng")?.toString()
                    ?.toDouble()
            val locationStartZoom =
                location.getProperty("defaultZoom")?.toString()
                    ?.toFloat()
            var goalLatLng: LatLng = LatLngConverter.toLatLng(location.point.latLng)
            // The override applies only when defaultLat exists; defaultLng then falls back to 0.0,
            // e.g. defaultLat "55.1" alone gives (55.1, 0.0).
            if (locationStartLat != null) {
                goalLatLng = LatLng(locationStartLat, locationStartLng ?: 0.0)
            }

            // Zoom falls back to 20 when no defaultZoom is set.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(goalLatLng, locationStartZoom ?: 20f))

            // Switches to the location's floor so the camera target is visible.
            mapControl.selectFloor(location.floorIndex)
            return true
        }
        return false
    }

    /**
     * Selects the location, switches to its floor and sends the same onClick payload a user tap
     * would.
     */
    private fun selectLocation(id: String): Boolean {
        val location = QuadaRix.getLocationById(id)
        mapControl.selectLocation(location, MPSelectionBehavior.DEFAULT)
        mapControl.selectFloor(location!!.floorIndex)
        val map = mutableMapOf<String, String>()
        map["locationId"] = location.locationId
        map["locationName"] = location.name
        channel.invokeMethod("onClick", map)
        return true
    }

    /**
     * Fetches the locations asynchronously. Each location's rule, created if missing, gets an
     * available or occupied marker icon, shown from zoom 14.
     */
    private fun setDisplayRules(locationIDs: List<String>, available: Boolean) {
        val filter = MPFilter.Builder().setLocations(locationIDs).build()
        QuadaRix.getLocationsAsync(
            MPQuery.Builder().build(), filter
        ) { locations, error ->
            if (error == null && locations != null) {
                this.locations.addAll(locations)
                for (location in locations) {
                    val rule = QuadaRix.getDisplayRule(location)
                    // If no display rule is found - create a new one
                    (rule ?: createDisplayRule(location)).run {
                        setIcon(
                            if (available) R.drawable.available_marker else R.drawable.occupied_marker
                        )
                        // Add zoom level to toggle marker visibility
                        setZoomFrom(14f)
                    }
                }
            }
        }
    }

    /**
     * The new rule is keyed by the location ID and holds only a weak reference to the main display
     * rule. Registering it with the SDK makes later getDisplayRule calls return it.
     */
    private fun createDisplayRule(location: MPLocation): MPDisplayRule {
        val displayRule = MPDisplayRule(
            location.locationId,
            WeakReference<MPDisplayRule>(QuadaRix.getMainDisplayRule()!!)
        )
        QuadaRix.addDisplayRuleForLocation(location, displayRule)
        return displayRule
    }

    /**
     * Resets the rule of every location collected by setDisplayRules. The list is not cleared, so
     * later calls reset the same rules again.
     */
    private fun resetDisplayRules() {
        for (location in locations) {
            QuadaRix.getDisplayRule(location)?.reset()
        }
    }

    private fun clearRoute() {
        directionsRenderer.clear()
    }

    private fun deselectLocation() {
        mapControl.deSelectLocation()
    }

    private fun destroyMapControl() {
        // Detaches the handler first, so Dart calls after dispose reach no handler on this
        // channel.
        channel.setMethodCallHandler(null)
        if (::mapControl.isInitialized) {
            mapControl.onDestroy()
        }
    }

    /**
     * A null list clears the filter. IDs with no matching location are dropped by mapNotNull
     * before the filter is applied.
     */
    private fun applyFilter(filterIDs: List<String>?, showArea: Boolean) {
        if (filterIDs == null) {
            mapControl.clearFilter()
            return
        }
        val locations = filterIDs.mapNotNull { QuadaRix.getLocationById(it) }
        mapControl.setFilter(locations, MPFilterBehavior.DEFAULT)
    }


}
