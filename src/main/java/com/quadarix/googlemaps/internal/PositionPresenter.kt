/*
 * Draws a position on a GoogleMap as a marker with an accuracy circle behind it, styled by an
 * optional display rule. The first setPosition stores the position and calls createOverlays to
 * build both overlays, and later calls move them, resize the circle and rotate the marker. When
 * the rule shows an icon, the overlays are added only from the icon callback. updateDisplayRule
 * restyles them after they exist, and destroy removes them.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.quadarix.core.MPDisplayRule
import com.quadarix.core.MPIPositionPresenter
import com.quadarix.core.MPPositionResultInterface
import com.quadarix.googlemaps.converters.toLatLng

internal class PositionPresenter(private val mMap: GoogleMap) : MPIPositionPresenter {
    private var marker: Marker? = null
    private var circle: Circle? = null
    private var initialized = false
    private var displayRule: MPDisplayRule? = null
    /**
     * Also gates circle radius and visibility updates in setPosition and setVisible.
     */
    private var accuracyCircleVisible = true

    /**
     * Must be set by setPosition before createOverlays reads it.
     */
    lateinit var mCurrentPosition: MPPositionResultInterface

    override fun destroy() {
        // The tag is cleared before removal, so nothing keeps the fixed tag string after destroy.
        marker?.tag = null
        marker?.remove()
        marker = null
        circle?.remove()
    }

    override fun isVisible(): Boolean {
        return safeAccess(marker)?.isVisible() ?: false
    }

    override fun setAccuracyCircleVisible(isVisible: Boolean) {
        accuracyCircleVisible = isVisible
        // Skips the call when the circle already has the requested visibility; a null circle falls
        // through to a no-op.
        if (circle?.let { it.isVisible() == isVisible } != true)
            circle?.setVisible(isVisible)
    }

    override fun setMarkerOpacity(opacity: Float) {
        safeApply(marker) { setAlpha(opacity) }
    }

    override fun setPosition(newPosition: MPPositionResultInterface) {
        mCurrentPosition = newPosition
        // If the position has no point, createOverlays adds nothing and leaves initialized false,
        // so the next call tries again.
        if (!initialized) createOverlays()
        newPosition.point?.latLng?.toLatLng()?.let { latLng ->
            safeApply(marker) { setPosition(latLng) }
            circle?.setCenter(latLng)
        }
        // While the accuracy circle is hidden, its radius stays stale until a later update arrives
        // with it visible.
        if (accuracyCircleVisible) circle?.setRadius(newPosition.accuracy.toDouble())
        if (newPosition.hasBearing()) safeApply(marker) { setRotation(newPosition.bearing) }
    }

    override fun setVisible(isVisible: Boolean) {
        safeAccess(marker)?.setVisible(isVisible)
        if (accuracyCircleVisible) circle?.setVisible(isVisible)
    }

    override fun updateDisplayRule(rule: MPDisplayRule?) {
        // A null rule is ignored and the previous rule stays in effect.
        if (rule == null) return
        displayRule = rule
        if (initialized) {
            // Each value is null when the circle already matches it, so only differing properties
            // are set later.
            val newStrokeWidth = if (circle?.strokeWidth == rule.polygonStrokeWidth) null else rule.polygonStrokeWidth
            val newStrokeColor = when {
                circle?.strokeColor == Utils.convertColorInt(rule.polygonStrokeColor, rule.polygonStrokeOpacity) -> null
                else -> Utils.convertColorInt(rule.polygonStrokeColor, rule.polygonStrokeOpacity)
            }
            val newFillColor = when {
                circle?.fillColor == Utils.convertColorInt(rule.polygonFillColor, rule.polygonFillOpacity) -> null
                else -> Utils.convertColorInt(rule.polygonFillColor, rule.polygonFillOpacity)
            }
            // The circle styling is applied only when the icon loads without error.
            rule.getIconAsync { bitmap, error ->
                if (bitmap != null && error == null) {
                    safeApply(marker) { setIcon(BitmapDescriptorFactory.fromBitmap(bitmap)) }
                    newStrokeWidth?.let { circle?.setStrokeWidth(it) }
                    newStrokeColor?.let { circle?.setStrokeColor(it) }
                    newFillColor?.let { circle?.setFillColor(it) }
                }
            }
        }
    }

    private fun createOverlays() {
        mCurrentPosition.point?.latLng?.toLatLng()?.let { latLng ->
            val markerOptions = MarkerOptions()
                .position(latLng)
                .zIndex(43000f)
                .visible(true)
                .flat(false)
                .anchor(0.5f, 0.5f)
            // The circle starts hidden and sits one layer below the marker (z-index 42000 vs
            // 43000).
            val circleOptions = CircleOptions()
                .center(latLng)
                .radius(mCurrentPosition.accuracy.toDouble())
                .visible(false)
                .zIndex(42000f)

            // Stays true unless the rule defers adding the overlays to the icon callback.
            var addIcon = true
            displayRule?.also { rule ->
                if (rule.isIconVisible == true) {
                    // With a visible icon, the marker and circle are added once the icon has loaded
                    rule.getIconAsync { bitmap, error ->
                        markerOptions.icon(bitmap?.let { BitmapDescriptorFactory.fromBitmap(bitmap) })
                        // Adds the overlays only if initialized has already been set by the end of
                        // createOverlays.
                        if (initialized) {
                            marker = mMap.addMarker(markerOptions).apply { this?.tag = "-<MIBD>-" }
                            circle = mMap.addCircle(circleOptions)
                        }
                    }
                    addIcon = false
                }

                if (rule.polygonStrokeWidth != null) circleOptions.strokeWidth(rule.polygonStrokeWidth!!)
                // The stroke colour needs both colour and opacity, while the fill colour below
                // needs only the colour.
                if (rule.polygonStrokeColor != null && rule.polygonStrokeOpacity != null)
                    Utils.convertColorInt(rule.polygonStrokeColor!!, rule.polygonStrokeOpacity!!)?.also { circleOptions.strokeColor(it) }
                if (rule.polygonFillColor != null)
                    Utils.convertColorInt(rule.polygonFillColor, rule.polygonFillOpacity)?.also { circleOptions.fillColor(it) }
            }
            if (addIcon) {
                marker = mMap.addMarker(markerOptions).apply { this?.tag = "-<MIBD>-" }
                circle = mMap.addCircle(circleOptions)
            }
            // Reached only when the position had a point, so later setPosition calls skip overlay
            // creation.
            initialized = true
        }
    }
}
