/*
 * Keeps one MPViewModel's drawing on a GoogleMap in step with the model: a marker whose bitmap is
 * an icon, a label or both, zero or more polygons, and an optional ground overlay. Construction
 * picks a MarkerState from icon opacity and label, then prepares hidden MarkerOptions and
 * PolygonOptions, plus GroundOverlayOptions, without touching the map. addMarker later places the
 * marker and overlay, while polygons reach the map through a queued ADD_POLYGON step. Later
 * changes arrive through updateViewModel and the show, hide and reset calls, which mostly record
 * closures in the updates EnumMap, one per Updates key with the last write winning; doUpdate then
 * runs and clears them against a map. The iconSize, labelSize and markerSize rects let
 * markerToRectangle and the two RectF helpers report the marker's screen footprint around a pixel
 * position, and the Utils companion renders label bitmaps and builds color ints.
 */
package com.quadarix.googlemaps.internal

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import com.google.android.gms.maps.model.LatLng
import com.quadarix.core.MPConstants
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPFastSphericalUtils
import com.quadarix.core.MPMultiPolygonGeometry
import com.quadarix.core.MPPoint
import com.quadarix.core.MPPolygonGeometry
import com.quadarix.core.MPViewModel
import com.quadarix.googlemaps.converters.toLatLng
import com.quadarix.googlemaps.converters.toLatLngList
import com.quadarix.googlemaps.converters.toMPLatLng
import java.lang.Math.rint
import java.util.EnumMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.github.davidmoten.rtree.geometry.Geometries
import com.github.davidmoten.rtree.geometry.Rectangle
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions

/**!
 * Holds data on how to draw and position a marker on the google map.
 */
internal class ViewState(
        var viewModel: MPViewModel,
        internal val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
        private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO) {

    /**
     * The main handle to care about, this represents how the image is drawn
     * on the map and where it is positioned
     */
    internal var marker: Marker? = null

    /**
     * The rect which contains the whole marker with text and icon
     */
    private lateinit var markerSize : RectF

    /**
     * The rect which contains an icon that lives in a square surrounding
     * the icon
     */
    private lateinit var iconSize : RectF

    /**
     * The rect which contains a label that lives in a square around the label.
     */
    private lateinit var labelSize : RectF

    /**
     * Marker data used for creation of a marker on the map once added
     */
    private var markerOptions : MarkerOptions? = null

    /**
     * Ground overlay options to be used when adding the overlay to map
     */
    private var overlayOptions: GroundOverlayOptions? = null

    /**
     * Ground overlay to be drawn on the map
     */
    internal var groundOverlay: GroundOverlay? = null

    /**
     * Cached bitmap rendering used for updates
     */
    private var cachedBitmap : Bitmap? = null

    /**
     * All polygon options used for polygon creation
     */
    private val polygonOptions = mutableListOf<PolygonOptions>()

    /**
     * Handles to all polygons associated with this marker
     * We support multiple polygons
     */
    internal val polygons = mutableListOf<Polygon>()

    /**
     * Stored id of the viewmodel
     */
    val id: String = viewModel.id

    /**
     * Holds the floor index the polygons were last built for
     */
    private var floorIndex : Int = Int.MAX_VALUE

    /**
     * All the marker's current state
     */
    internal var markerState : MarkerState = MarkerState.INVISIBLE
        /**
         * Only code in this class changes the state: transitionTo does so after checking the
         * model, and renderIcon downgrades it when there is no text to draw.
         */
        private set

    /**
     * Stored anchor of the marker.
     */
    private var anchor : Pair<Float, Float> = Pair(0.5f, 0.5f)

    /**
     * The requested updates
     */
    private val updates = EnumMap<Updates, (MPViewModel, GoogleMap) -> Unit>(Updates::class.java)

    /**
     * Used to animate marker positions
     */
    private val animator = ValueAnimator()

    /**
     * The state is chosen before createMarker runs, because createMarker calls renderIcon, which
     * reads markerState. If the icon opacity is zero and the label is null, the state stays at its
     * INVISIBLE default and no visibility update is queued.
     */
    init {
        if (viewModel.propertyData.iconOpacity > 0 && viewModel.propertyData.label != null) {
            transitionTo(MarkerState.ICON_LABEL)
        } else if (viewModel.propertyData.iconOpacity > 0) {
            transitionTo(MarkerState.ICON)
        } else if (viewModel.propertyData.label != null) {
            transitionTo(MarkerState.LABEL)
        }

        // The marker options are built hidden here; nothing reaches the map until addMarker is
        // called.
        if (viewModel.propertyData.hasMarker()) {
            createMarker()
        }

        // Polygon options are prepared here, but addMarker does not add them; polygons are placed
        // on the map only by an ADD_POLYGON update.
        if (viewModel.propertyData.hasPolygon()) {
            createPolygons()
        }

        if (viewModel.propertyData.has2DModel()) {
            createOverlay()
        }



        // Sizes are measured last; this is also where labelSize is first set.
        updateSizes(viewModel)
    }

    /**
     * Rebuilds iconSize and markerSize from the given model; labelSize is measured only on first
     * use, and text changes remeasure it in updateViewModel before calling here. markerSize lays
     * icon and label side by side: a 40x40 icon with a 100x20 label gives width 140 and height 40.
     */
    private fun updateSizes(model: MPViewModel) {
        // An icon with zero opacity counts as having no size, so a hidden icon adds no width.
        iconSize = if (model.image != null && model.propertyData.iconOpacity != 0.0) {
            RectF(0f, 0f, model.image!!.width.toFloat(), model.image!!.height.toFloat())
        } else {
            RectF()
        }

        if (!this::labelSize.isInitialized) {
            labelSize = calcLabelRect(model)
        }


        // Both arguments are non-null here, so the width is the plain sum and the height the
        // larger of the two.
        val width = Utils.sumOrZero(iconSize.right, labelSize.right)
        val height = Utils.maxOrZero(iconSize.bottom, labelSize.bottom)

        markerSize = RectF(0f, 0f, width, height)

    }



    /**
     * Builds the ground overlay options from the model's anchor, 2D size in meters, bearing and
     * image; the overlay is added by addMarker or by a queued ADD_GROUNDOVERLAY step.
     */
    private fun createOverlay() {
        // zIndex starts as the range's upper bound minus the geometry area, so a larger area gives
        // a smaller starting value.
        var zIndex = (MPConstants.ZINDEX_RANGE_FOR_2D_MODELS.upper - viewModel.geometry.area);
        // The remainder keeps the sign of the dividend; adding lower and rounding gives the layer.
        // With lower 10 and a difference of 37.4: 37.4 % 10 = 7.4, plus 10 is 17.4, rounded to 17.
        zIndex = rint((zIndex % MPConstants.ZINDEX_RANGE_FOR_2D_MODELS.lower).toDouble() + MPConstants.ZINDEX_RANGE_FOR_2D_MODELS.lower).toFloat();

        overlayOptions = GroundOverlayOptions()
                .bearing(viewModel.propertyData.model2DBearing.toFloat())
                .position(LatLng(viewModel.anchor.lat, viewModel.anchor.lng), viewModel.propertyData.model2DWidthMeters.toFloat(), viewModel.propertyData.model2DHeightMeters.toFloat())
                .zIndex(zIndex)
                .image(BitmapDescriptorFactory.fromBitmap(viewModel.model2DImage))
                .clickable(true)
    }

    /**
     * Renders the icon that this marker represents
     *
     * @return an image with an icon, text, or both
     */
    private fun renderIcon(): Bitmap? {
        // Without a model image nothing is drawn, whatever the state, so label-only markers also
        // get null here.
        var imageResult: Bitmap? = viewModel.image ?: return null
        val icon: Bitmap = viewModel.image
        // Besides picking the bitmap, the ICON_LABEL, label and ICON branches set the anchor field
        // as a side effect; callers must read anchor after this call, as createMarker and
        // updateIcon do.
        when (markerState) {
            MarkerState.ICON_LABEL -> {
                val label : String
                // A formatted label takes precedence over the plain label.
                if (viewModel.propertyData.formattedLabel != null) {
                    label = viewModel.propertyData.formattedLabel!!
                } else if(viewModel.propertyData.label != null) {
                    label = viewModel.propertyData.label!!
                } else {
                    // With no text to draw, the state drops to ICON and the method renders again
                    // in that state, returning the bare icon.
                    markerState = MarkerState.ICON
                    return renderIcon()
                }
                // The icon goes on the left and the text to its right; badgeWidth shifts
                // single-line text left by half its value.
                imageResult = Utils.drawLabel(
                        label,
                        icon,
                        viewModel.isShowLabelHalo,
                        viewModel.labelTextSize,
                        viewModel.labelColor,
                        viewModel.labelTypeface,
                        viewModel.propertyData.badgeWidth.toInt()
                )
                // The horizontal anchor sits at the icon's center within the wider bitmap: a
                // 40-pixel icon in a 145-pixel result gives 20 / 145, about 0.138, so the icon,
                // not the whole bitmap, is centered on the position.
                anchor = Pair(
                        Utils.calculateMarkerAnchor(
                                imageResult.width,
                                icon.width,
                                0.5f),
                        0.5f
                )
            }

            MarkerState.LABEL,
            MarkerState.LABEL_ONLY -> {
                val label : String
                if (viewModel.propertyData.formattedLabel != null) {
                    label = viewModel.propertyData.formattedLabel!!
                } else if(viewModel.propertyData.label != null) {
                    label = viewModel.propertyData.label!!
                } else {
                    // With no text the state becomes INVISIBLE and the recursive call returns
                    // null.
                    markerState = MarkerState.INVISIBLE
                    return renderIcon()
                }
                // Label states draw the text alone, with no badge shift.
                imageResult = Utils.drawLabel(
                        label,
                        null,
                        viewModel.isShowLabelHalo,
                        viewModel.labelTextSize,
                        viewModel.labelColor,
                        viewModel.labelTypeface,
                        0)
                // LABEL centers the text on the position. LABEL_ONLY negates the icon-center
                // ratio, so the anchor lies left of the bitmap: a 100-pixel label with a 40-pixel
                // icon gives -0.2, putting the text's left edge 20 pixels right of the position,
                // near where it sits beside the icon.
                anchor = Pair(
                        if (markerState == MarkerState.LABEL_ONLY) -Utils.calculateMarkerAnchor(
                                image1Width = imageResult.width,
                                image2Width = icon.width,
                                0.5f) else 0.5f,
                        0.5f
                )
            }

            MarkerState.ICON -> {
                // The raw model image is returned as is, centered on the position.
                anchor = Pair(0.5f, 0.5f)
            }

            MarkerState.INVISIBLE -> {
                return null
            }
        }

        return imageResult
    }

    /**
     * Starts a one-second move of the marker from start to end; the target comes first in the
     * parameter list.
     */
    private fun animatePosition(end: LatLng, start : LatLng) {
        // The listener of an earlier, finished move goes first, so only this move's listener
        // positions the marker.
        animator.removeAllUpdateListeners()
        // The listener captures both ends, so each frame recomputes the point from the fixed
        // endpoints and the current fraction.
        animator.addUpdateListener { onAnimationUpdate(start, end, this, it) }
        animator.setFloatValues(0.0f, 1.0f)
        animator.duration = 1000
        animator.start()
    }

    /**
     * Places the marker at the spherical interpolation between source and target for the
     * animator's current fraction, 0 at the start and 1 at the end.
     */
    private fun onAnimationUpdate(source: LatLng, target: LatLng,
                                  state: ViewState,
                                  animation: ValueAnimator) {

        val fraction = animation.animatedFraction
        val interpolatedPosition =
                MPFastSphericalUtils.interpolate(
                        source.toMPLatLng(),
                        target.toMPLatLng(),
                        fraction.toDouble())

        safeApply(state.marker) {
            setPosition(interpolatedPosition.toLatLng())
        }
    }

    /**
     * Changes the state of the current marker
     *
     * @param state The targeted state
     */
    private fun transitionTo(state: MarkerState) {
        // A requested state is accepted only if the model supports it, otherwise it falls back:
        // ICON needs a positive icon opacity, the label states need a non-blank label, and
        // ICON_LABEL needs both, falling back to ICON or else LABEL. For example, opacity 0 with
        // label "A" turns an ICON_LABEL request into LABEL; opacity 0 with a blank label ends in
        // INVISIBLE.
        when (state) {
            MarkerState.ICON -> if (viewModel.propertyData.iconOpacity > 0) markerState =
                MarkerState.ICON else transitionTo(MarkerState.INVISIBLE)
            // Of all targets only INVISIBLE queues a map change, hiding the marker on the next
            // doUpdate; the visible states leave showing the marker to the caller.
            MarkerState.INVISIBLE -> {
                markerState = MarkerState.INVISIBLE
                updates[Updates.ICON_VISIBILITY] = { _, _ -> changeMarkerVisibility(false) }
            }
            MarkerState.ICON_LABEL -> {
                if (viewModel.propertyData.iconOpacity > 0 && !viewModel.propertyData.label.isNullOrBlank()) {
                    markerState = MarkerState.ICON_LABEL
                } else if (viewModel.propertyData.iconOpacity > 0) {
                    transitionTo(MarkerState.ICON)
                } else {
                    transitionTo(MarkerState.LABEL)
                }
            }
            MarkerState.LABEL_ONLY, MarkerState.LABEL -> {
                if (!viewModel.propertyData.label.isNullOrBlank()) {
                    markerState = state
                } else {
                    transitionTo(MarkerState.INVISIBLE)
                }
            }
        }
    }

    /**
     * Builds hidden marker options from the rendered bitmap, the model anchor and a zIndex from
     * the location-marker range, computed as in createOverlay.
     */
    private fun createMarker() {
        var zIndex = (MPConstants.ZINDEX_RANGE_FOR_LOCATION_MARKERS.upper - viewModel.geometry.area);
        zIndex = rint((zIndex % MPConstants.ZINDEX_RANGE_FOR_LOCATION_MARKERS.lower).toDouble() + MPConstants.ZINDEX_RANGE_FOR_LOCATION_MARKERS.lower).toFloat();

        // renderIcon runs inside this chain before anchor is read, so the options use the anchor
        // it just set; the info window sits at that anchor's x on the bitmap's top edge.
        markerOptions = MarkerOptions()
                .visible(false)
                .icon(renderIcon()?.let { BitmapDescriptorFactory.fromBitmap(it) })
                .position(viewModel.anchor.latLng.toLatLng())
                .zIndex(zIndex)
                .title(viewModel.propertyData.label)
                .anchor(anchor.first, anchor.second)
                .infoWindowAnchor(anchor.first, 0.0f)
    }

    /**
     * Rebuilds polygonOptions from the current model geometry: a single polygon yields one entry,
     * a multipolygon one per part. The options are hidden and not clickable.
     */
    private fun createPolygons() {

        // Clearing first keeps repeated calls from stacking copies of the same options.
        polygonOptions.clear()

        if (viewModel.geometry is MPPolygonGeometry) {
            // The first ring of gmsPath becomes the outer boundary and every further ring becomes
            // a hole.
            val gmsPath =
                    (viewModel.geometry as MPPolygonGeometry).gmsPath

            // An empty path yields no options, so no polygon is drawn.
            if(gmsPath.isEmpty()) {
                return
            }

            // abs keeps the dividend non-negative, so with a positive lower bound the rounded
            // layer lies from lower up to twice lower.
            var zIndex = abs(MPConstants.ZINDEX_RANGE_FOR_POLYGON_OVERLAYS.upper - viewModel.geometry.area);
            zIndex = rint((zIndex % MPConstants.ZINDEX_RANGE_FOR_POLYGON_OVERLAYS.lower).toDouble() + MPConstants.ZINDEX_RANGE_FOR_POLYGON_OVERLAYS.lower).toFloat()

            val options = PolygonOptions()
                    .visible(false)
                    .addAll(gmsPath[0].toLatLngList())
                    .fillColor(getColorInt(viewModel.propertyData.fillColor, viewModel.propertyData.fillOpacity))
                    .strokeColor(getColorInt(viewModel.propertyData.strokeColor, viewModel.propertyData.strokeOpacity))
                    .strokeWidth(viewModel.propertyData.strokeWidth)
                    .zIndex(zIndex)
                    .clickable(false)

            gmsPath.drop(1).forEach {
                options.addHole(it.toLatLngList())
            }


            polygonOptions.add(options)
        }

        if (viewModel.geometry is MPMultiPolygonGeometry) {
            val multiPolygonGeom = viewModel.geometry as MPMultiPolygonGeometry
            // Each part is drawn as its own polygon, but all share a zIndex derived from the whole
            // geometry's area.
            multiPolygonGeom.toMPPolygonGeometries().forEach {
                val path = it.gmsPath

                if(path.isEmpty()) {
                    // This return leaves createPolygons itself, since forEach is inline, so parts
                    // after an empty one get no options.
                    return
                }

                var zIndex = abs(MPConstants.ZINDEX_RANGE_FOR_POLYGON_OVERLAYS.upper - viewModel.geometry.area);
                zIndex = rint((zIndex % MPConstants.ZINDEX_RANGE_FOR_POLYGON_OVERLAYS.lower).toDouble() + MPConstants.ZINDEX_RANGE_FOR_POLYGON_OVERLAYS.lower).toFloat()

                // When the model has no fill color the part is skipped and the loop moves on to
                // the next one.
                if(viewModel.propertyData.fillColor == null) {
                    return@forEach
                }

                val options = PolygonOptions()
                        .visible(false)
                        .addAll(path[0].toLatLngList())
                        .fillColor(getColorInt(viewModel.propertyData.fillColor, viewModel.propertyData.fillOpacity))
                        .strokeColor(getColorInt(viewModel.propertyData.strokeColor, viewModel.propertyData.strokeOpacity))
                        .strokeWidth(viewModel.propertyData.strokeWidth)
                        .zIndex(zIndex)
                        .clickable(false)

                path.drop(1).forEach {
                    options.addHole(it.toLatLngList())
                }

                polygonOptions.add(options)


            }
        }
    }

    /**
     * Places the prepared marker and ground overlay on the map and tags both with the model id;
     * the options are dropped afterwards, so later steps work through marker and groundOverlay.
     */
    fun addMarker(map: GoogleMap) {
        marker = markerOptions?.let { map.addMarker(it) }
        marker?.setTag(id)
        markerOptions = null

        groundOverlay = overlayOptions?.let { map.addGroundOverlay(it) }
        groundOverlay?.setTag(id)
        overlayOptions = null
    }

    /**
     * Measures the label by rendering it without an icon and taking the bitmap size; a null or
     * blank label measures as an empty rect.
     */
    fun calcLabelRect(viewModel: MPViewModel) : RectF {
        val label : String? = viewModel.propertyData.formattedLabel ?: viewModel.propertyData.label
        if (label.isNullOrBlank()) {
            return RectF()
        }

        val result = Utils.drawLabel(
                label,
                null,
                viewModel.isShowLabelHalo,
                viewModel.labelTextSize,
                viewModel.labelColor,
                viewModel.labelTypeface,
                0)

        return RectF(0f, 0f, result.width.toFloat(), result.height.toFloat())
    }

    /**
     * Acts on the marker only; polygons and the ground overlay keep their visibility.
     */
    fun changeMarkerVisibility(visible: Boolean) {

        safeApply(marker) {
            setVisible(visible)
        }
    }

    /**
     * Removes every map object this state holds, clearing tags before removal, and drops any
     * prepared options.
     */
    fun destroy() {
        marker?.setTag(null)
        marker?.remove()
        marker = null


        polygons.forEach { it.remove() }
        polygons.clear()
        polygonOptions.clear()

        groundOverlay?.setTag(null)
        groundOverlay?.remove()
        groundOverlay = null
        overlayOptions = null
    }

    /**
     * Runs each queued closure with the current model and the given map, then clears the queue.
     * EnumMap iterates in key declaration order, so ADD_MARKER runs before UPDATE_ICON and
     * ICON_VISIBILITY in the same pass. If a closure throws, the queue is not cleared and the same
     * closures run again next time.
     */
    fun doUpdate(map: GoogleMap) {
        if (updates.isEmpty()) {
            return
        }

        updates.values.forEach {
            it.invoke(viewModel, map)
        }

        updates.clear()
    }

    /**
     * Handle for the marker added on the google map
     *
     * @return the map handle associated with the marker added to the google map
     */
    fun getMarker(): Marker? {
        return safeAccess(marker)
    }

    /**
     * Updates supported by map view
     *
     * Updates are used to temporarily store the update associated with
     * a state. The object should be referenced when an update occurs
     * and then destroyed once applied.
     *
     * By Emum map here, we only allow one update per update. For example, if we ask
     * for .UPDATE_ICON and something calls UPDATE_ICON, then we automatically replace
     * it.
     */
    enum class Updates {
        /**
         * Declaration order is the order in which doUpdate applies queued steps, so adding objects
         * comes before styling and visibility.
         */
        ADD_MARKER, // Add the marker to the google map
        ADD_POLYGON, ADD_GROUNDOVERLAY, UPDATE_ICON, ICON_VISIBILITY, AREA_VISIBILITY, OVERLAY_VISIBILITY, MARKER_ANCHOR, AREA_FILL_COLOR, AREA_STROKE_COLOR, AREA_STROKE_WIDTH
    }

    /**
     * Returns the live queue itself, typed as a read-only Map, so callers see later writes.
     */
    fun getUpdates(): Map<Updates, (MPViewModel, GoogleMap) -> Unit> {
        return updates
    }


    /**
     * Reflects only the marker state; polygons and the ground overlay are not considered.
     */
    val isVisible: Boolean
        get() = markerState != MarkerState.INVISIBLE


    /**
     * Unlike hideMarker, this hides the marker, polygons and ground overlay at once instead of
     * waiting for doUpdate; the transition still queues a marker hide that repeats on the next
     * pass.
     */
    fun hide() {
        transitionTo(MarkerState.INVISIBLE)
        safeApply(marker) {
            setVisible(false)
        }
        polygons.forEach{
            it.setVisible(false)
        }

        if(groundOverlay != null) {
            groundOverlay?.setVisible(false)
        }
    }

    /**
     * Requests LABEL_ONLY, which becomes INVISIBLE when the label is blank, and queues a fresh
     * render so the icon-less bitmap and shifted anchor replace the current image.
     */
    fun hideIcon() {
        transitionTo(MarkerState.LABEL_ONLY)
        updates[Updates.UPDATE_ICON] = { _, _ -> updateIcon(false) }
    }

    /**
     * transitionTo already queues the same hide, so this write replaces it with an equivalent
     * closure.
     */
    fun hideMarker() {
        transitionTo(MarkerState.INVISIBLE)
        updates[Updates.ICON_VISIBILITY] = { _, _ -> changeMarkerVisibility(false) }
    }

    /**
     * Translates the icon rect to the passed point
     *
     * @param point The location you want the icon rect to be
     * @return The rectangle offset of the point
     */
    fun iconMarkerToRectF(point: Point?): RectF? {
        if(point == null) {
            return null
        }

        var res : RectF? = null

        // Only states that draw the icon have an icon rect, centered on the point: a 40x40 icon at
        // (100, 200) spans (80, 180) to (120, 220). Other states return null.
        when(markerState) {
            MarkerState.ICON_LABEL, MarkerState.ICON -> {
                res = RectF(iconSize)
                res.offset(-(iconSize.width() * 0.5f), -(iconSize.height() * 0.5f))
            }

            MarkerState.INVISIBLE,
            MarkerState.LABEL_ONLY,
            MarkerState.LABEL -> {}
        }

        res?.offset(point.x.toFloat(), point.y.toFloat())

        return res

    }

    /**
     * Returns the label's screen rect around the point, or null in states without text. LABEL
     * centers it; ICON_LABEL and LABEL_ONLY start it one icon width right of the point, so a
     * 100x20 label beside a 40-pixel icon at (100, 200) spans (140, 190) to (240, 210).
     */
    fun labelMarkerToRect(point: Point?): RectF? {
        if(point == null) {
            return null
        }

        var res : RectF? = null

        when(markerState) {
            MarkerState.LABEL -> {
                res = RectF(labelSize)
                res.offset(-(labelSize.width() * 0.5f), -(labelSize.height() * 0.5f))
            }

            MarkerState.ICON_LABEL, MarkerState.LABEL_ONLY -> {
                res = RectF(labelSize)
                res.offset(iconSize.width(), -(labelSize.height() * 0.5f))
            }

            MarkerState.INVISIBLE, MarkerState.ICON -> {}
        }


        res?.offset(point.x.toFloat(), point.y.toFloat())


        return res
    }

    /**
     * Converts a marker to a sane rectangle
     *
     * @param pos The current location in pixels for the marker
     * @return The rectangle mapping to the current state of the
     */
    fun markerToRectangle(pos: Point): Rectangle {
        // Sizes are remeasured when the marker rect is empty, which also happens when the state or
        // data leave nothing to measure.
        if (markerSize.width() == 0f || markerSize.height() == 0f) {
            updateSizes(viewModel)
        }

        // Each state maps to an offset copy of the matching size rect, with the position at its
        // anchor; INVISIBLE gives an empty rect that becomes a single point at pos.
        val result = when(markerState) {
            MarkerState.INVISIBLE -> RectF(0f, 0f, 0f, 0f)
            MarkerState.ICON_LABEL -> {
                val result = RectF(markerSize)
                // The anchor ratio times the full width is half the icon width, so the icon's
                // center lands on the position. With a 40-pixel icon in a 140x40 marker at (100,
                // 200), the rect spans (80, 180) to (220, 220).
                result.offset(
                        -markerSize.width() * (Utils.calculateMarkerAnchor(image1Width = markerSize.width().toInt(), image2Width = iconSize.width().toInt(), 0.5f)),
                        -(markerSize.height()*0.5f))
                result
            }
            MarkerState.ICON -> {
                val result = RectF(iconSize)
                result.offset(-(iconSize.width() * 0.5f), -(iconSize.height() * 0.5f))
                result
            }
            MarkerState.LABEL -> {
                val result = RectF(labelSize)
                result.offset(-(labelSize.width() * 0.5f), -(labelSize.height() * 0.5f))
                result
            }

            // LABEL_ONLY uses the same placement as the label part of ICON_LABEL, one icon width
            // right of the position.
            MarkerState.LABEL_ONLY -> {
                val result = RectF(labelSize)
                result.offset(iconSize.width(), -(labelSize.height() * 0.5f))
                result
            }
        }

        result.offset(
                pos.x.toFloat(),
                pos.y.toFloat()
        )

        // A NaN edge or an inverted rect is logged and then rejected with IllegalStateException.
        // NaN arises, for example, in ICON_LABEL with a zero-width marker rect: the anchor becomes
        // 0 / 0, and NaN times 0 stays NaN.
        var isValid : Boolean = true
        if (result.left.isNaN()) {
            MPDebugLog.LogE(TAG, "Rect left is ${result.left}, which is not permitted")
            isValid = false
        } else if (result.right.isNaN()) {
            MPDebugLog.LogE(TAG, "Rect right is ${result.right}, which is not permitted")
            isValid = false
        } else if (result.top.isNaN()) {
            MPDebugLog.LogE(TAG, "Rect top is ${result.top}, which is not permitted")
            isValid = false
        } else if (result.bottom.isNaN()) {
            MPDebugLog.LogE(TAG, "Rect bottom is ${result.bottom}, which is not permitted")
            isValid = false
        } else if (result.left > result.right) {
            MPDebugLog.LogE(TAG, "Rect left (${result.left}) is larger than right (${result.right}), which is not permitted")
            isValid = false
        } else if (result.top > result.bottom) {
            MPDebugLog.LogE(TAG, "Rect top (${result.top}) is larger than bottom (${result.bottom}), which is not permitted")
            isValid = false
        }

        if (!isValid) {
            throw IllegalStateException("Marker is not in a valid state: " + markerState + ", rect: " + result.toShortString())
        }


        // Converts to an rtree library rectangle in pixel coordinates.
        return Geometries.rectangle(result.left, result.top, result.right, result.bottom)
    }

    /**
     * Queues the overlay's visibility from the model flag read when doUpdate runs, but only for
     * models with a 2D image id.
     */
    fun resetGroundOverlay() {
        if (viewModel.propertyData.model2DImageId != null) {
            updates[Updates.OVERLAY_VISIBILITY] = { _, _ ->
                groundOverlay?.setVisible(viewModel.propertyData.isModel2DVisibility)
            }
        }
    }

    /**
     * Re-derives the label state: from INVISIBLE with a label it requests LABEL when icon opacity
     * is exactly zero and ICON_LABEL otherwise, and from ICON it adds the label. The queued step
     * reuses a bitmap cached by showLabel if one is present, else renders anew.
     */
    fun resetLabel() {
        if (markerState == MarkerState.INVISIBLE && viewModel.propertyData.label.isNullOrBlank().not()) {
            if (viewModel.propertyData.iconOpacity == 0.0) {
                transitionTo(MarkerState.LABEL)
            } else {
                transitionTo(MarkerState.ICON_LABEL)
            }
        } else if (markerState == MarkerState.ICON) {
            if (viewModel.propertyData.label.isNullOrBlank().not()) {
                transitionTo(MarkerState.ICON_LABEL)
            }
        }
        updateSizes(viewModel)
        updates[Updates.UPDATE_ICON] = { _, _ -> updateIcon(true) }
    }

    /**
     * Derives the state from icon opacity and label and queues a marker visibility matching it; in
     * the last branch this write replaces the equivalent hide that transitionTo queues.
     */
    fun resetMarker() {
        val iconVisible = viewModel.propertyData.iconOpacity > 0
        val labelExists = viewModel.propertyData.label.isNullOrBlank().not()
        if (iconVisible && labelExists) {
            transitionTo(MarkerState.ICON_LABEL)
            updates[Updates.ICON_VISIBILITY] = { _, _ -> changeMarkerVisibility(true) }
        } else if (labelExists) {
            transitionTo(MarkerState.LABEL)
            updates[Updates.ICON_VISIBILITY] = { _, _ -> changeMarkerVisibility(true) }
        } else if (iconVisible) {
            transitionTo(MarkerState.ICON)
            updates[Updates.ICON_VISIBILITY] = { _, _ -> changeMarkerVisibility(true) }
        } else {
            transitionTo(MarkerState.INVISIBLE)
            updates[Updates.ICON_VISIBILITY] = { _, _ -> changeMarkerVisibility(false) }
        }
    }

    /**
     * The closure reads viewModel when doUpdate runs, so visibility follows the model held then,
     * not the one present now.
     */
    fun resetPolygon() {
        if (viewModel.propertyData.hasPolygon()) {
            updates[Updates.AREA_VISIBILITY] = { _, _ ->
                polygons.forEach {
                    it.setVisible(viewModel.propertyData.isPolygonVisible)
                }
            }
        }
    }

    /**
     * Adds or removes the label within the current state, then renders the bitmap at once into
     * cachedBitmap for the queued updateIcon(true). Hiding the label of a LABEL marker leads to
     * INVISIBLE, whose render is null, so the queued step renders again, gets null and hides the
     * marker.
     */
    fun showLabel(show: Boolean) {
        if (show) {
            if (markerState == MarkerState.INVISIBLE && viewModel.propertyData.label.isNullOrBlank().not()) {
                transitionTo(MarkerState.LABEL)
            } else if (markerState == MarkerState.ICON && viewModel.propertyData.label.isNullOrBlank().not()) {
                transitionTo(MarkerState.ICON_LABEL)
            }
        } else {
            when (markerState) {
                MarkerState.LABEL, MarkerState.LABEL_ONLY -> transitionTo(MarkerState.INVISIBLE)
                MarkerState.ICON_LABEL -> transitionTo(MarkerState.ICON)
                else -> {}
            }
        }

        cachedBitmap = renderIcon()
        updateSizes(viewModel)

        updates[Updates.UPDATE_ICON] = { _, _ ->
            updateIcon(true)
        }
    }

    /**
     * Picks the bitmap on ioDispatcher, either the cached one or a fresh render, and applies it on
     * mainDispatcher with the anchor renderIcon left; a null bitmap hides the marker instead.
     */
    fun updateIcon(fromCache : Boolean) {
        CoroutineScope(ioDispatcher).launch {
            val bitmap = if (fromCache && cachedBitmap != null) {
                cachedBitmap
            } else {
                renderIcon()
            }
            // The cache serves one update only and is cleared whether or not it was used.
            cachedBitmap = null
            withContext(mainDispatcher) {
                if (bitmap != null) {
                    safeApply(marker) {
                        setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        // anchor is read here, after the render above, so icon and anchor come
                        // from the same state.
                        setAnchor(anchor.first, anchor.second)
                        setInfoWindowAnchor(anchor.first, 0.0f)
                    }
                } else {
                    safeApply(marker) {
                        setVisible(false)
                    }
                }
            }
        }
    }

    /**
     * Compares the incoming model with the current one, still held in this.viewModel until the
     * end, and queues only the map steps whose inputs changed; closures that take a model
     * parameter read whichever model doUpdate passes. Finally the new model is stored and the
     * state re-derived from it.
     */
    fun updateViewModel(viewModel: MPViewModel) {
        // A marker is created on demand for a model that gains one; the queued step adds it on the
        // next doUpdate.
        if (viewModel.propertyData.hasMarker() && marker == null) {
            createMarker()
            updates[Updates.ADD_MARKER] = { _: MPViewModel, map: GoogleMap ->
                marker = markerOptions?.let { map.addMarker(it) }
                marker?.setTag(id)
            }
        }

        if (viewModel.propertyData.hasPolygon()) {
            // Polygons are rebuilt when the floor or the geometry changes: old ones are removed on
            // mainDispatcher, the options are dropped, and the queued step rebuilds options from
            // the model current at that time and adds each polygon tagged with the id.
            if (this.viewModel.anchor.floorIndex != floorIndex || viewModel.geometry != this.viewModel.geometry) {
                CoroutineScope(mainDispatcher).launch {
                    polygons.forEach { polygon ->
                        polygon.remove()
                    }
                    polygons.clear()
                }
                polygonOptions.clear()
                updates[Updates.ADD_POLYGON] = { _, map ->
                    createPolygons()
                    polygonOptions.forEach {
                        val polygon = map.addPolygon(it)
                        polygon.tag = id
                        polygons.add(polygon)
                    }
                }
                // Records the floor of the model held at this point, before this.viewModel is
                // replaced below.
                floorIndex = this.viewModel.anchor.floorIndex
            }
        }

        // A new 2D image id replaces the overlay: the old one is removed on mainDispatcher, and
        // the queued step rebuilds the options and adds the new overlay, again on mainDispatcher.
        if (viewModel.propertyData.model2DImageId != null &&
                viewModel.propertyData.model2DImageId != this.viewModel.propertyData.model2DImageId) {
            CoroutineScope(mainDispatcher).launch {
                groundOverlay?.remove()
            }

            updates[Updates.ADD_GROUNDOVERLAY] = { _, map ->
                createOverlay()
                overlayOptions?.let {
                    CoroutineScope(mainDispatcher).launch {
                        groundOverlay = map.addGroundOverlay(it)
                        groundOverlay?.setTag(id)
                        overlayOptions = null
                    }
                }
            }
        }

        if (viewModel.propertyData.isModel2DVisibility != this.viewModel.propertyData.isModel2DVisibility) {
            if (viewModel.propertyData.isModel2DVisibility)
                updates[Updates.OVERLAY_VISIBILITY] = { _, _ -> groundOverlay?.setVisible(true) }
            else
                updates[Updates.OVERLAY_VISIBILITY] = { _, _ -> groundOverlay?.setVisible(false) }
        }

        // An icon, opacity or text change queues a fresh render that bypasses any cached bitmap;
        // the label rect is remeasured only when the text itself changed.
        if (viewModel.iconId != this.viewModel.iconId
                || viewModel.propertyData.iconOpacity != this.viewModel.propertyData.iconOpacity
                || viewModel.propertyData.label != this.viewModel.propertyData.label
                || viewModel.propertyData.formattedLabel != this.viewModel.propertyData.formattedLabel) {


            if (viewModel.propertyData.label != this.viewModel.propertyData.label
                    || viewModel.propertyData.formattedLabel != this.viewModel.propertyData.formattedLabel) {
                labelSize = calcLabelRect(viewModel)
            }
            updateSizes(viewModel)
            updates[Updates.UPDATE_ICON] = { _, _ ->
                updateIcon(false)
            }
        }

        // Visibility is queued when the flag changes and on every update of a selected model, and
        // a selected model is shown even if its flag is false.
        if (viewModel.propertyData.isVisible != this.viewModel.propertyData.isVisible || viewModel.isSelected) {
            if (viewModel.propertyData.isVisible || viewModel.isSelected) {
                updates[Updates.ICON_VISIBILITY] = { _, _ -> changeMarkerVisibility(true) }
            } else {
                updates[Updates.ICON_VISIBILITY] = { _, _ -> changeMarkerVisibility(false) }
            }
        }

        // Moves the marker to the new anchor: across floors it jumps, otherwise it animates,
        // starting from the marker's current spot if a move is still running.
        if (viewModel.anchor != this.viewModel.anchor) {
            val previousAnchor = this.viewModel.anchor
            // previousAnchor is the previous model's anchor, captured now. The closure's model
            // parameter supplies the target when doUpdate runs.
            updates[Updates.MARKER_ANCHOR] = { model, _ ->

                val targetAnchor = model.anchor
                val latestPoint = if (animator.isRunning) {
                    // Listeners go before cancel and end, because end sets the animation to its
                    // final value and calls the listeners, which would snap the marker to the old
                    // target.
                    animator.removeAllUpdateListeners()
                    animator.cancel()
                    animator.end()
                    // The marker's current position becomes the new start, so it continues from
                    // where the interrupted move left it.
                    safeAccess(marker)?.let {
                        it.getPosition()?.let { position ->
                            MPPoint(position.latitude, position.longitude)
                        }
                    }
                } else {
                    null
                }


                if (targetAnchor.floorIndex != previousAnchor.floorIndex) {
                    safeApply(marker) {
                        setPosition(targetAnchor.latLng.toLatLng())
                    }
                } else if (latestPoint != null) {
                    animatePosition(targetAnchor.latLng.toLatLng(), latestPoint.latLng.toLatLng())
                } else {
                    animatePosition(targetAnchor.latLng.toLatLng(), previousAnchor.latLng.toLatLng())
                }
            }
        }

        if (viewModel.propertyData.isPolygonVisible != this.viewModel.propertyData.isPolygonVisible) {
            if (viewModel.propertyData.isPolygonVisible) {
                updates[Updates.AREA_VISIBILITY] = { _, _ ->
                    polygons.forEach {
                        it.setVisible(true)
                    }
                }
            } else {
                updates[Updates.AREA_VISIBILITY] = { _, _ ->
                    polygons.forEach {
                        it.setVisible(false)
                    }
                }
            }
        }

        // Styling changes are queued only while polygons are visible. Color and opacity share one
        // key per kind, and each closure reads both from the model at run time, so a change to
        // both yields one step that applies both.
        if (viewModel.propertyData.isPolygonVisible) {
            if (viewModel.propertyData.fillColor != this.viewModel.propertyData.fillColor) {
                updates[Updates.AREA_FILL_COLOR] = { model, _ ->
                    polygons.forEach {
                        it.setFillColor(
                                Utils.getColorInt(model.propertyData.fillColor, model.propertyData.fillOpacity)
                        )
                    }
                }
            }

            if (viewModel.propertyData.fillOpacity != this.viewModel.propertyData.fillOpacity) {
                updates[Updates.AREA_FILL_COLOR] = { model, _ ->
                    polygons.forEach {
                        it.setFillColor(
                                Utils.getColorInt(model.propertyData.fillColor, model.propertyData.fillOpacity)
                        )
                    }
                }
            }

            if (viewModel.propertyData.strokeColor != this.viewModel.propertyData.strokeColor) {
                updates[Updates.AREA_STROKE_COLOR] = { model, _ ->
                    polygons.forEach {
                        it.setStrokeColor(
                                Utils.getColorInt(model.propertyData.strokeColor, model.propertyData.strokeOpacity)
                        )
                    }
                }
            }

            if (viewModel.propertyData.strokeOpacity != this.viewModel.propertyData.strokeOpacity) {
                updates[Updates.AREA_STROKE_COLOR] = { model, _ ->
                    polygons.forEach {
                        it.setStrokeColor(
                                Utils.getColorInt(model.propertyData.strokeColor, model.propertyData.strokeOpacity)
                        )
                    }
                }
            }

            if (viewModel.propertyData.strokeWidth != this.viewModel.propertyData.strokeWidth) {
                updates[Updates.AREA_STROKE_WIDTH] = { model, _ ->
                    polygons.forEach {
                        it.setStrokeWidth(model.propertyData.strokeWidth)
                    }
                }
            }
        }

        // Replacing the model last keeps every comparison above against the previous model.
        this.viewModel = viewModel
        // Requesting ICON_LABEL re-derives the state from the new model, falling back to ICON,
        // LABEL or INVISIBLE, so a LABEL_ONLY state set by hideIcon is replaced.
        transitionTo(MarkerState.ICON_LABEL)
    }


    companion object Utils {

        /**
         * Calculates the anchor position based on the difference between the two
         * images
         *
         * @param image1Width
         * The base overall image width
         * @param image2Width
         * The sub image width in pixels
         * @param baseAnchor
         * The base anchor in the center of the image1 in absolute coords (0f - 1f)
         * @return Anchor in the center of image1 in local space coords (0f - 1f) relative to
         * image1
         */
        fun calculateMarkerAnchor(image1Width: Int, image2Width: Int, baseAnchor: Float, epsilon: Boolean = false) : Float {
            // The anchor is image2's scaled width over image1's width, optionally nudged 5 pixels:
            // (40, 140, 0.5) gives 20 / 140, about 0.143, and with epsilon 25 / 140. A zero
            // image1Width gives Infinity or NaN from float division.
            val anchor = (if(epsilon) 5 else 0) + (image2Width * baseAnchor)

            return anchor / (image1Width)
        }

        /**
         * Draws a label with wording and/or icon.
         *
         * @param title     the title of the marker
         * @param iconImage the icon of the marker
         * @return an image with the label rendered on the marker
         */
        fun drawLabel(title: String, iconImage: Bitmap?, showHalo: Boolean, labelTextSize: Int, labelColor : String, labelTypeface: Typeface, badgePadding: Int): Bitmap {

            // One paint is set up and used both to measure and to draw, so the measured bounds
            // match what is drawn.
            val paint = Paint()
            paint.alpha = 255
            paint.textSize = MapRenderer.getInPixels(labelTextSize).toFloat()
            paint.color = Color.parseColor(labelColor)
            paint.isFakeBoldText = true
            paint.isAntiAlias = true
            if (showHalo) {
                // The halo is a white shadow of radius 5 with no offset, outlining the text.
                paint.setShadowLayer(5f, 0f, 0f, Color.WHITE)
            }

            paint.typeface = labelTypeface
            // This second assignment sets the final color, the parsed label color at full opacity.
            paint.color = getColorInt(labelColor, 1.0f)
            val stringBuilder = StringBuilder()
            // Each line is trimmed of spaces and control characters and the lines are rejoined
            // with newlines, so " A " and " B " on two lines become "A" and "B".
            val lines = title.split("\n")
            lines.forEachIndexed { index, s ->
                stringBuilder.append(s.trim { it <= ' ' })
                if (index != lines.size-1) {
                    stringBuilder.append("\n")
                }
            }
            val txt = stringBuilder.toString()

            var boundsOut = Rect()
            val textLabelLineBreaks = txt.split("\n")
            val multiLine = textLabelLineBreaks.size > 1
            // For several lines the widest line's bounds stand for the text, so the width fits the
            // longest line; the height is fixed further down from the line height.
            if (multiLine) {
                // Find longest line of text in the label
                for (line in textLabelLineBreaks) {
                    val textWidthBounds = Rect()
                    paint.getTextBounds(line, 0, line.length, textWidthBounds)
                    if (textWidthBounds.width() > boundsOut.width()) {
                        boundsOut = textWidthBounds
                    }
                }
            } else {
                paint.getTextBounds(txt, 0, txt.length, boundsOut)
            }

            // Five pixels separate icon and text and also pad the text-only width.
            val padding = 5

            val labelRect: Rect

            // With a 40x40 icon and 100x20 text bounds the bitmap is 145x40 and labelRect spans x
            // 45 to 145; without an icon it is 105x20 and labelRect covers all of it.
            var width = padding + boundsOut.width()
            var height = boundsOut.height()

            if (iconImage != null) {

                width += iconImage.width
                height = maxOf(iconImage.height, boundsOut.height())
                labelRect = Rect(iconImage.width + padding, 0, width, height)
            } else {
                labelRect = Rect(0, 0, width, height)
            }

            // One line's height runs from ascent to descent; several lines take that much each
            // plus one descent, or the icon height if larger.
            val lineHeight = (paint.descent() - paint.ascent()).toInt()
            if (multiLine) {
                if (iconImage != null) {
                    height = maxOf(iconImage.height, textLabelLineBreaks.size * lineHeight + paint.descent().toInt())
                } else {
                    height = paint.descent().toInt() + textLabelLineBreaks.size * lineHeight
                }
            }

            // A zero height becomes 1 because createBitmap rejects empty dimensions; the width is
            // at least the 5-pixel padding.
            val result = Bitmap.createBitmap(width, if (height != 0) height else 1, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(result)

            // The marker rectangle relative to the text rect
            val markerRectDiff = labelRect.exactCenterX() - boundsOut.exactCenterX()
            var labelYOffset = labelRect.exactCenterY() - boundsOut.exactCenterY()
            if (multiLine) {
                val textLabelLineBreaks = txt.split("\n")
                for (line in textLabelLineBreaks) {
                    // Each following line is drawn one line height lower, starting from the
                    // single-line centering.
                    canvas.drawText(line, markerRectDiff, labelYOffset, paint)

                    labelYOffset += lineHeight
                }
            } else {
                // Single-line text is shifted left by half the badge padding, using integer
                // division: 9 gives 4.
                canvas.drawText(txt, markerRectDiff - badgePadding / 2, labelYOffset, paint)
            }

            if (iconImage != null) {
                // The icon sits at the left edge; for one line its top is at 0, for several it is
                // half the final baseline minus the first baseline offset: first offset 10 with
                // two lines of height 20 gives 50 / 2 - 10 = 15.
                canvas.drawBitmap(iconImage,
                        0f,
                        when (multiLine) {
                            true -> labelYOffset / 2.toFloat() - (labelRect.exactCenterY() - boundsOut.exactCenterY())
                            else -> 0f
                        },
                        paint)
            }

            return result
        }

        /**
         * Gets the android color int from the passed color
         * and opacity. Returns 0 if the color cannot be parsed
         *
         * @param color
         *      The hex color string
         * @param opacity
         *      The opacity 0f -  1f
         * @return
         *      The color as an android int
         */
        fun getColorInt(color: String, opacity: Float) : Int {
            // Alpha is 255 times opacity, rounded: 0.5 gives 128. An unparseable color, or an
            // opacity outside 0 to 1 whose alpha fails the check in setAlphaComponent, throws
            // IllegalArgumentException and yields 0, fully transparent; the log appears only in
            // developer mode.
            return try {
                setAlphaComponent(Color.parseColor(color), (255 * opacity).roundToInt())
            } catch (ex: IllegalArgumentException) {
                if (MPDebugLog.isDeveloperMode()) {
                    MPDebugLog.LogE("ViewState", "Was not able to parse color $color")
                }
                0
            }
        }

        /**
         * OR of the RGB components of the color with the specified alpha value
         *
         * @param color The color to apply the alpha to
         * @param alpha The alpha value in ARGB space, between 0 and 255 inclusive
         * @throws IllegalArgumentException if alpha is not between 0 and 255 inclusive
         * @return The color with the alpha channell applied
         */
        fun setAlphaComponent(color: Int, alpha: Int): Int {
            require(!(alpha < 0 || alpha > 255)) { "alpha must be between 0 and 255." }
            // Infix calls apply left to right, so the RGB bits are masked first and the alpha is
            // then set in the top byte: 0xFF112233 with alpha 128 gives 0x80112233.
            return color and 0x00ffffff or (alpha shl 24)
        }

        /**
         * Sums a and b if the arguments are not null. Returns 0 if both are null,
         * otherwise returns the non-null value
         */
        fun sumOrZero(a:Float?, b:Float?):Float {
            // For example (3, null) gives 3 and (null, null) gives 0.
            return if(a != null && b != null) {
                a + b
            } else a ?: b ?: 0f
        }

        /**
         * Returns the max of the two values if neither is null. Returns 0 if both are null,
         * otherwise returns the non-null value
         */
        fun maxOrZero(a: Float?, b:Float?):Float {
            // For example (3, 7) gives 7, (null, 7) gives 7 and (null, null) gives 0.
            return if(a != null && b != null) {
                max(a, b)
            } else a ?: b ?: 0f
        }
    }


    /**
     * Represents the current state of the marker
     *
     *
     *
     *
     * By setting the state the result changes the following:
     *
     * //          Behaviour
     * //  --------------------------------
     * //  | STATE     ICON    TEXT       |
     * //  | ICON_LABEL yes     yes       |
     * //  | ICON       yes     no        |
     * //  | LABEL      no      yes       |
     * //  | LABEL_ONLY no      yes+shift |
     * //  | INVISIBLE  no      no        |
     * //  -------------------------------
     */
    enum class MarkerState {
        /**
         * The marker is currently displaying both a label
         * and an icon
         */
        ICON_LABEL,

        /**
         * The marker is currently displaying only an icon
         */
        ICON,

        /**
         * The marker is currently displaying only text
         */
        LABEL,

        /**
         * The marker is currently displaying ONLY the text.
         *
         * This is the same as label but the anchor is shifted
         * to the left
         */
        LABEL_ONLY,

        /**
         * The marker is currently not drawn on the map
         */
        INVISIBLE
    }
}
