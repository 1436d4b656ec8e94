/*
 * Draws a route on a GoogleMap as a base polyline with optional start and end markers, and can
 * animate a second highlight polyline that grows along the route. apply stores the settings, then
 * on the main dispatcher clears the previous drawing, adds the new shapes and starts the shared
 * ValueAnimator, whose frames call onAnimationUpdate. Each frame computes the highlight's points
 * on the IO dispatcher and swaps the overlay polyline on the main dispatcher, reading routePoints,
 * lineWidthDp and highlightColor as apply left them. moveCamera works on its own point list and
 * fits the camera to it with a chosen bearing, tilt and padding.
 */
package com.quadarix.googlemaps.internal

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.maps.android.SphericalUtil
import com.quadarix.core.MPCameraViewFitMode
import com.quadarix.core.MPFastSphericalUtils
import com.quadarix.core.MPIRouteRenderer
import com.quadarix.core.MPPoint
import com.quadarix.core.MPViewModel
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds
import com.quadarix.googlemaps.converters.toLatLngBounds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

class RouteRenderer(private val mMap: GoogleMap, context: Context, private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main, private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO) :
        MPIRouteRenderer, ValueAnimator.AnimatorUpdateListener {

    /**
     * Pixels per dp, read once so getPxFromDp does not need the context.
     */
    private val displayDensity: Float = context.resources.displayMetrics.density

    private var routePolyline: Polyline? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    private var lineColor = Color.BLUE
    private var highlightColor = Color.MAGENTA
    /**
     * Replaced as a whole by apply and read by every animation frame.
     */
    private var routePoints: List<MPPoint> = ArrayList()
    var onMarkerClickedListener: MPIRouteRenderer.MPOnRouteMarkerClickedListener? = null
    private var overlayPolyline: Polyline? = null
    /**
     * Highlight width in dp, set by apply only when animation is on, so otherwise it keeps its
     * last value.
     */
    private var lineWidthDp: Int = 0
    private var animateRoute: Boolean = true
    /**
     * Reused across apply calls; clear detaches its listeners and cancels it before each new
     * route.
     */
    private val animator: ValueAnimator =  ValueAnimator.ofFloat(0f, 1f)
    private var animationDuration = 1000L

    /**
     * Truncates: 5 dp at density 2.75 is 13.75, giving 13 px.
     */
    private fun getPxFromDp(dp: Int): Int = (displayDensity * dp).toInt()

    override fun apply(points: List<MPPoint>, lineColor: Int, highlightColor: Int, lineWidthDp: Int, animatedLineWidthDp: Int, animateRoute: Boolean, repeatRouteAnimation: Boolean, routeAnimationSpeed: Long, startMarker: MPViewModel?, endMarker: MPViewModel?) {
        // The lock covers only these field writes; the drawing below runs later on the main
        // dispatcher.
        synchronized(this) {
            this.animateRoute = animateRoute
            this.animationDuration = routeAnimationSpeed
            this.routePoints = points
            this.lineColor = lineColor
            this.highlightColor = highlightColor

            CoroutineScope(mainDispatcher).launch {
                // Removes the old route, markers and overlay and detaches the animator listener,
                // so repeated apply calls stack neither shapes nor listeners.
                clear()

                val options = PolylineOptions()
                options.color(this@RouteRenderer.lineColor)
                options.width(getPxFromDp(lineWidthDp).toFloat())
                options.geodesic(true)
                options.startCap(RoundCap())
                options.endCap(RoundCap())
                // The base line sits at z 30500, under the highlight at 30501 and the markers at
                // 41000.
                options.zIndex(30500f)

                for (point in points) {
                    options.add(LatLng(point.lat, point.lng))
                }

                routePolyline = mMap.addPolyline(options)
                routePolyline?.tag = "."

                // The start marker is centred on the start model's own anchor.
                if (startMarker != null) {
                    this@RouteRenderer.startMarker?.remove()
                    this@RouteRenderer.startMarker = null
                    val startOptions = MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(startMarker.image))
                            .position(LatLng(startMarker.anchor.lat, startMarker.anchor.lng))
                            .flat(true)
                            .zIndex(41000f)
                            .anchor(0.5f, 0.5f)

                    this@RouteRenderer.startMarker = mMap.addMarker(startOptions)
                    this@RouteRenderer.startMarker?.tag = "START_MARKER"
                }

                if (endMarker != null) {
                    this@RouteRenderer.endMarker?.remove()
                    this@RouteRenderer.endMarker = null
                    // The end marker is placed at the last route point rather than at the end
                    // model's anchor, so points must not be empty here, since last() throws on an
                    // empty list.
                    val endOptions = MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(endMarker.image))
                            .position(LatLng(points.last().lat, points.last().lng))
                            .flat(true)
                            .zIndex(41000f)
                            .anchor(0.1f, 0.5f)

                    this@RouteRenderer.endMarker = mMap.addMarker(endOptions)
                    this@RouteRenderer.endMarker?.tag = "END_MARKER"
                }

                if (this@RouteRenderer.animateRoute) {
                    this@RouteRenderer.lineWidthDp = animatedLineWidthDp
                    animator.duration = animationDuration
                    // Added again on each apply because clear removed all update listeners.
                    animator.addUpdateListener(this@RouteRenderer)

                    if (repeatRouteAnimation) {
                        animator.repeatMode = ValueAnimator.RESTART
                        animator.repeatCount = ValueAnimator.INFINITE
                    } else {
                        // A repeat count of 0 plays the 0-to-1 run once.
                        animator.repeatCount = 0
                    }
                    animator.start()
                }
            }
        }
    }

    override fun clear() {
        animator.removeAllUpdateListeners()
        animator.cancel()

        startMarker?.remove()
        endMarker?.remove()
        routePolyline?.remove()
        overlayPolyline?.remove()
        startMarker = null
        endMarker = null
        routePolyline = null
        overlayPolyline = null
    }

    override fun moveCamera(points: List<MPPoint>,
                            animate: Boolean,
                            durationMs: Int,
                            tilt: Float,
                            fitMode: MPCameraViewFitMode,
                            bottomPadding: Int, topPadding: Int, leftPadding: Int, rightPadding: Int) {

        // Starting at the infinities lets the first point set every bound; points (1, 2) and (3,
        // 0) give south-west (1, 0) and north-east (3, 2).
        var lowLat = Double.POSITIVE_INFINITY
        var lowLon = Double.POSITIVE_INFINITY
        var highLat = Double.NEGATIVE_INFINITY
        var highLon = Double.NEGATIVE_INFINITY

        for (point in points) {
            lowLat = min(lowLat, point.lat)
            lowLon = min(lowLon, point.lng)
            highLat = max(highLat, point.lat)
            highLon = max(highLon, point.lng)
        }

        val latLngBounds = MPLatLngBounds(MPLatLng(lowLat, lowLon), MPLatLng(highLat, highLon))

        val cameraPositionBuilder = CameraPosition.Builder()

        // With fewer than two points the current bearing is kept.
        var bearing = mMap.cameraPosition.bearing

        if (points.size > 1) {
            val mpDistanceCalculator = MPFastSphericalUtils(points.first().lat)

            val startPoint: MPPoint = points.first()
            var nextPoint: MPPoint = points[1]
            // find the next point which will not add another angle
            for (mpPoint in points) {
                // Takes the first point more than 1.0 from the start by
                // MPFastSphericalUtils.distance; if none is that far, nextPoint stays points[1].
                if (mpDistanceCalculator.distance(startPoint.latLng, mpPoint.latLng) > 1.0) {
                    nextPoint = mpPoint
                    break
                }
            }
            val endPoint: MPPoint = points.last()

            // North-aligned gives 0, first-step uses start to nextPoint, and start-to-end uses the
            // first and last points.
            bearing = when (fitMode) {
                MPCameraViewFitMode.NORTH_ALIGNED -> 0f
                MPCameraViewFitMode.FIRST_STEP_ALIGNED -> mpDistanceCalculator.bearing(startPoint.latLng, nextPoint.latLng).toFloat()
                MPCameraViewFitMode.START_TO_END_ALIGNED -> mpDistanceCalculator.bearing(startPoint.latLng, endPoint.latLng).toFloat()
            }
        }

        cameraPositionBuilder.tilt(tilt)
        cameraPositionBuilder.bearing(bearing)

        if (bearing < 0) {
            mMap.setPadding(leftPadding, topPadding, rightPadding, bottomPadding)
        }

        // The current camera is saved so that the bounds fit below is used only to measure a zoom.
        val originalBearing = mMap.cameraPosition.bearing
        val originalTilt = mMap.cameraPosition.tilt
        val originalCameraTarget = mMap.cameraPosition.target
        val originalCameraZoom = mMap.cameraPosition.zoom

        // Fits the bounds with 200 px padding just to read the zoom the map picks for them.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds.toLatLngBounds(), 200))

        val newZoom = mMap.cameraPosition.zoom
        val resetBuilder = CameraPosition.Builder()

        resetBuilder
                .bearing(originalBearing)
                .target(originalCameraTarget)
                .tilt(originalTilt)
                .zoom(originalCameraZoom)

        // Restores the saved camera, so an animated move starts from the user's view rather than
        // the fitted one.
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(resetBuilder.build()))

        // The final camera combines the bounds centre and the measured zoom with the chosen tilt
        // and bearing.
        cameraPositionBuilder.target(latLngBounds.toLatLngBounds().center)
        cameraPositionBuilder.zoom(newZoom)

        if (animate) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()), durationMs, null)
        } else {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()))
        }

        // Padding is set after the move, so it was not part of the zoom measured above.
        mMap.setPadding(leftPadding, topPadding, rightPadding, bottomPadding)
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Called on each animator frame; the point walk runs on the IO dispatcher and only the map
        // change runs on the main one.
        CoroutineScope(ioDispatcher).launch {
            val animationProgress: Float = animation.animatedValue as Float
            val options = PolylineOptions()
                    .width(getPxFromDp(lineWidthDp).toFloat())
                    .jointType(JointType.ROUND)
                    .startCap(RoundCap())
                    .endCap(RoundCap())
                    .color(highlightColor)
                    .geodesic(true)
                    .zIndex(30501f)

            // Works on a copy of routePoints taken at the start of this frame.
            val points = ArrayList(routePoints)
            var routeDistance = 0.0
            var previousPoint: MPPoint? = null
            for (point in points) {
                if (previousPoint != null) {
                    routeDistance += previousPoint.distanceTo(point)
                }
                previousPoint = point
            }

            // Segments of 100 and 300 give a length of 400; at progress 0.5 the highlight must
            // cover 200, so the first segment is added whole and the line stops 100 into the
            // second.
            val currentDrawDistance = animationProgress * routeDistance
            var drawnDistance = 0.0
            for (i in points.indices) {
                val point = points[i]
                // The first point always starts the line, and at progress 1 every point is added
                // without measuring.
                if (i == 0 || animationProgress == 1f) {
                    options.add(LatLng(point.lat, point.lng))
                } else {
                    val otherPoint = points[i - 1]
                    val nextDrawnDistance = otherPoint.distanceTo(point) + drawnDistance
                    if (nextDrawnDistance > currentDrawDistance) {
                        // SphericalUtil.computeOffset reads the remaining distance as metres and
                        // the heading as degrees clockwise from north.
                        val highlightEnd = SphericalUtil.computeOffset(LatLng(otherPoint.lat, otherPoint.lng), currentDrawDistance - drawnDistance, otherPoint.angleBetween(point))
                        options.add(highlightEnd)
                        break
                    } else {
                        options.add(LatLng(point.lat, point.lng))
                        drawnDistance = nextDrawnDistance
                    }
                }
            }
            withContext(mainDispatcher){
                // Draws only while a base route exists, so a frame that finishes after clear adds
                // nothing.
                if (routePolyline?.points != null) {
                    // The new overlay is added before the old one is removed, so the highlight
                    // never vanishes between frames.
                    val polyline = mMap.addPolyline(options)
                    overlayPolyline?.remove()
                    overlayPolyline = polyline
                }
            }
        }
    }

    override fun setOnRouteMarkerClickedListener(listener: MPIRouteRenderer.MPOnRouteMarkerClickedListener?) {
        onMarkerClickedListener = listener;
    }
}
