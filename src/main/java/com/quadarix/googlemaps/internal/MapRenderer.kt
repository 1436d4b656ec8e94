package com.quadarix.googlemaps.internal

import android.graphics.Point
import android.graphics.RectF

import com.quadarix.core.MPClusterViewModel
import com.quadarix.core.MPCollisionHandling
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPLocationViewModel
import com.quadarix.core.MPMapRendererConfig
import com.quadarix.core.MPPolygonGeometry
import com.quadarix.core.MPViewModel
import com.quadarix.googlemaps.MPProjection
import com.quadarix.googlemaps.converters.toLatLng
import com.quadarix.googlemaps.converters.toLatLngList

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import com.github.davidmoten.rtree.Entries
import com.github.davidmoten.rtree.Entry
import com.github.davidmoten.rtree.RTree
import com.github.davidmoten.rtree.geometry.Rectangle

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions

class MapRenderer(
    private val mMap: GoogleMap,
    provider: MapProvider,
    internal val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * This holds the list from the last completed render, used to merge with the next one.
     */
    private var locations = mutableListOf<MPViewModel>()
    internal val mViews = HashMap<String, ViewState>()
    private val screenPoints = HashMap<String, Point>()
    private var selectedModel: MPViewModel? = null
    private var destroyed = false
    /**
     * This is set at the start of each renderLocations call, before sortMarkerIcons or addMarkers
     * read it. Reading it before the first render throws.
     */
    private lateinit var mCurrentProjection: Projection

    var rendererConfig: MPMapRendererConfig? = null
    var selectionPolygon: Polygon? = null

    internal val lock = ReentrantLock()
    private val stateChanged: Condition = lock.newCondition()
    internal val hideChanged: Condition = lock.newCondition()

    /**
     * There is one flag per render stage. renderLocations waits on them and resets all four when
     * it finishes.
     */
    private val updatesComputed = AtomicBoolean(false)
    private val markersSorted = AtomicBoolean(false)
    internal val markersReady = AtomicBoolean(false)
    private val markersHidden = AtomicBoolean(false)

    /**
     * Collects the values of the entries found by a search in the marker tree.
     */
    private class EntryValueCollector(private val list: MutableList<MPViewModel>) : (Entry<MPViewModel, Rectangle>) -> Unit {
        override fun invoke(entry: Entry<MPViewModel, Rectangle>) {
            list.add(entry.value())
        }
    }

    companion object {
        private var screenDensity: Float? = 1.0F

        /**
         * The result is truncated toward zero. With density 2.0, 12 gives 24; with density 2.625,
         * 5 gives 13. screenDensity is shared by all instances, and the most recently constructed
         * renderer sets it.
         */
        internal fun getInPixels(dp: Int): Int {
            return (screenDensity!! * dp).toInt()
        }
    }

    init {
        screenDensity = provider.screenDensity
    }

    private suspend fun drawSelection(model: MPViewModel, cfg: MPMapRendererConfig) {
        val polygonOpts: PolygonOptions? = model.geometry.let {
            if (it is MPPolygonGeometry) {
                val paths = it.gmsPath
                // A polygon without paths returns from drawSelection and leaves selectionPolygon
                // unchanged.
                if (paths.isEmpty())
                    return

                val display = cfg.selectionDisplayRule

                val opts = PolygonOptions()
                    .visible(true)
                    .addAll(paths[0].toLatLngList())
                    .fillColor(
                        Utils.convertColorInt(
                            display.polygonFillColor!!,
                            display.polygonFillOpacity!!
                        )!!
                    )
                    .strokeColor(
                        Utils.convertColorInt(
                            display.polygonStrokeColor!!,
                            display.polygonStrokeOpacity!!
                        )!!
                    )
                    .strokeWidth(display.polygonStrokeWidth!!)
                    .zIndex(20000.0F)
                    .clickable(false)

                paths.drop(1).forEach { opts.addHole(it.toLatLngList()) }

                return@let opts
            }
            null
        }

        // The previous selection polygon is removed, and the new one added, on the main
        // dispatcher.
        withContext(mainDispatcher) {
            selectionPolygon?.remove()
            // clear() runs on the main thread too: once it has run, nothing is added to the map.
            selectionPolygon = polygonOpts?.takeUnless { destroyed }?.let { mMap.addPolygon(it) }
        }
    }

    private fun resolveLabelCollisions(model: MPViewModel, subList: List<MPViewModel>) {
        // With at most one entry there is no other marker to compare against.
        if (subList.size <= 1) return

        val aView = mViews[model.id]

        // A marker already hidden by a higher-priority one does not hide anything else.
        if (aView != null && !aView.isVisible) {
            return
        }

        // Now to see if the marker's label intersects another icon or label...
        val aPoint = screenPoints[model.id]
        val aRect = aView?.iconMarkerToRectF(aPoint)
        val aLabelRect = aView?.labelMarkerToRect(aPoint)

        for (other in subList) {
            // We don't need to compare it with itself.
            if (other == model) {
                continue
            }
            val bView = mViews[other.id]
            if (bView == null || !bView.isVisible) {
                continue
            }

            // Here we have 2 marker's icon rect and 2 marker's label rect.
            val bPoint = screenPoints[other.id]
            val bRect = bView.iconMarkerToRectF(bPoint)
            val bLabelRect = bView.labelMarkerToRect(bPoint)

            // A fully transparent icon (opacity 0.0) is not treated as taking up space, so it
            // cannot push another marker off the map.
            if (aRect != null && bRect != null && RectF.intersects(aRect, bRect)
                && model.propertyData.iconOpacity != 0.0
            ) {
                // The icons overlap, so hide the marker with the lower priority.
                bView.hideMarker()
                continue
            }

            if (bRect != null && aLabelRect != null && RectF.intersects(bRect, aLabelRect)
                && other.propertyData.iconOpacity != 0.0
            ) {
                // The selected model keeps its label. The other marker is hidden instead.
                if (model != selectedModel) {
                    // In case the label overlaps an icon, then let's just try to
                    // remove the label from the one that has lower priority.
                    aView?.showLabel(false)
                } else {
                    // In case the selected marker overlaps an icon, then remove the other
                    // marker that has lower priority.
                    bView.hideMarker()
                }
                continue
            }

            // Now we can take a look if the labels overlap and then remove labels.
            if (aLabelRect != null && bLabelRect != null && RectF.intersects(aLabelRect, bLabelRect)) {
                bView.showLabel(false)
                continue
            }

            // In case the bLabelRect overlaps with the aRect, then remove the label
            // of the other marker, which has lower priority.
            if (aRect != null && bLabelRect != null && RectF.intersects(aRect, bLabelRect)) {
                if (model.propertyData.iconOpacity != 0.0) {
                    bView.showLabel(false)
                }
            }
        }
    }

    /**
     * Every other visible marker returned by the tree search is hidden outright. No further icon
     * or label rectangle test is made here.
     */
    private fun resolveIconAndLabelCollisions(model: MPViewModel, subList: List<MPViewModel>) {

        val aView = mViews[model.id]
        if (aView != null && !aView.isVisible) {
            return
        }

        for (other in subList) {
            // We don't need to compare it with itself.
            if (model == other) {
                continue
            }
            val bView = mViews[other.id]
            if (bView == null || !bView.isVisible) {
                continue
            }
            // Found an overlap. Hide one of the markers.
            bView.hideMarker()
        }
    }

    /**
     * Resolves overlapping markers, icons and labels according to the collision handling.
     *
     * @param subList     The locations to check for collisions.
     */
    private fun sortMarkerIcons(
        subList: List<MPViewModel>,
        collisionHandling: MPCollisionHandling
    ) {
        val entries = ArrayList<Entry<MPViewModel, Rectangle>>()

        // Compute screen points and keep the visible markers that have an anchor.
        val locationsWithAnchor = subList.filter {
            var hasAnchor = false

            val anchor = it.anchor
            if (anchor != null) {
                val latLng = anchor.latLng
                val point = mCurrentProjection.toScreenLocation(latLng.toLatLng())
                screenPoints[it.id] = point
                hasAnchor = true

                val view = mViews[it.id]
                if (view != null && view.isVisible) {
                    try {
                        entries.add(Entries.entry(
                            it,
                            view.markerToRectangle(point)
                        ))
                    } catch (e: IllegalStateException) {
                        MPDebugLog.LogW(TAG, e.message ?: "")
                        MPDebugLog.Assert(true, e.message ?: "")
                        hasAnchor = false
                    }
                } else hasAnchor = false
            }

            hasAnchor
        }

        // Models earlier in this order win: they are resolved first and hide later ones. The
        // selected model always comes first, then smaller geometry area before larger, then ids
        // break ties. For example, areas 5 and 12 put the area-5 model first.
        locationsWithAnchor.sortedWith { lhs: MPViewModel, rhs: MPViewModel ->
            when {
                lhs.id == selectedModel?.id -> -1
                rhs.id == selectedModel?.id -> 1
                lhs.geometry.area > rhs.geometry.area -> 1
                lhs.geometry.area < rhs.geometry.area -> -1
                else -> if (lhs.id.compareTo(rhs.id) > 0) 1 else -1
            }
        }.also { models ->
            // Put them all in a tree:
            val tree = RTree.create(entries)
            // Now build the removal list, descending from the priority of each marker.
            for (current in models) {

                val point = screenPoints[current.id]
                val view = mViews[current.id]

                if (point != null && view != null) {
                    try {
                        when (collisionHandling) {
                            MPCollisionHandling.REMOVE_ICON_FIRST -> {
                                val rect: Rectangle = view.markerToRectangle(point)
                                val subList = searchEntries(tree, rect)
                                resolveIconCollisions(current, subList)
                            }
                            MPCollisionHandling.REMOVE_LABEL_FIRST -> {
                                val rect: Rectangle = view.markerToRectangle(point)
                                val subList = searchEntries(tree, rect)
                                resolveLabelCollisions(current, subList)
                            }
                            MPCollisionHandling.REMOVE_ICON_AND_LABEL -> {
                                val rect: Rectangle = view.markerToRectangle(point)
                                val subList = searchEntries(tree, rect)
                                resolveIconAndLabelCollisions(current, subList)
                            }
                            else -> {
                                // Nothing to resolve for the other collision handling types.
                            }
                        }
                    } catch (e: IllegalStateException) {
                        MPDebugLog.LogW(TAG, e.message ?: "")
                        MPDebugLog.Assert(true, e.message ?: "")
                    }
                }
            }
        }

        lock.withLock {
            markersSorted.set(true)
            stateChanged.signalAll()
        }
    }

    private fun searchEntries(
        tree: RTree<MPViewModel, Rectangle>,
        rect: Rectangle
    ): List<MPViewModel> {
        val subList = ArrayList<MPViewModel>(100)
        tree.search(rect, 0.1).forEach(EntryValueCollector(subList))
        return subList
    }

    private fun resolveIconCollisions(model: MPViewModel, subList: List<MPViewModel>) {
        // With at most one entry there is no other marker to compare against.
        if (subList.size <= 1) {
            return
        }
        val aView = mViews[model.id]
        if (aView != null && !aView.isVisible) {
            return
        }
        val aPoint = screenPoints[model.id]
        val aRect = aView?.iconMarkerToRectF(aPoint)
        val aLabelRect = aView?.labelMarkerToRect(aPoint)
        for (other in subList) {
            // We don't need to compare it with itself.
            if (other == model) {
                continue
            }
            val bView = mViews[other.id]
            if (bView == null || !bView.isVisible) {
                continue
            }

            // Here we have 2 marker's icon rect and 2 marker's label rect.
            val bPoint = screenPoints[other.id]
            val bRect = bView.iconMarkerToRectF(bPoint)
            val bLabelRect = bView.labelMarkerToRect(bPoint)
            if (aLabelRect != null && bLabelRect != null && RectF.intersects(aLabelRect, bLabelRect)) {
                // The labels overlap, so hide the marker with the lower priority.
                bView.hideMarker()
                continue
            }
            if (bLabelRect != null && aRect != null && RectF.intersects(bLabelRect, aRect)
                && other.propertyData.iconOpacity != 0.0
            ) {
                // The selected model keeps its icon. The other marker is hidden instead.
                if (model == selectedModel) {
                    // In case the selected marker overlaps a label, then remove the other
                    // marker that has lower priority.
                    bView.hideMarker()
                } else {
                    // In case another label overlaps this icon, then remove the icon
                    // of this marker.
                    aView?.hideIcon()
                }
                continue
            }

            // Now we can take a look if the icons overlap and then remove the other icon.
            if (aRect != null && bRect != null && RectF.intersects(aRect, bRect)
                && model.propertyData.iconOpacity != 0.0
            ) {
                bView.hideIcon()
                continue
            }

            // In case the aLabelRect overlaps with the bRect, then we can try to remove
            // the icon from bView.
            if (aLabelRect != null && bRect != null && RectF.intersects(aLabelRect, bRect)) {
                if (model.propertyData.iconOpacity != 0.0) {
                    bView.hideIcon()
                }
            }
        }
    }

    private suspend fun addMarkers(locations: List<MPViewModel>) {
        val newViews = HashMap<String, ViewState>()

        withContext(ioDispatcher) {
            // View states for the models that have none yet.
            AddMarkersViewFilter(locations, this@MapRenderer, newViews).filter()
        }

        // Put markers on google map, unless clear() has run on the main thread meanwhile.
        if (!destroyed) {
            newViews.forEach { (_, viewState) ->
                viewState.addMarker(mMap)
            }
        }

        // Signal that the markers have been added to the map.
        withContext(ioDispatcher) {
            onMarkersAdded(newViews)
        }
    }

    private fun computeUpdates(locations: List<MPViewModel>) {
        for (it in locations) {
            mViews[it.id]?.updateViewModel(it)
        }

        lock.withLock {
            updatesComputed.set(true)
            stateChanged.signalAll()
        }
    }

    private fun doRender(locations: List<MPViewModel>) {
        for (it in locations) {
            mViews[it.id]?.doUpdate(mMap)
        }
    }


    private fun hideMarkers(markers: List<MPViewModel>) {
        markers.forEach { it ->
            val viewState = mViews[it.id]
            // Cluster view states are removed from mViews and destroyed on the main dispatcher.
            // All other view states are only hidden and stay in mViews for later renders.
            if (it is MPClusterViewModel) {
                // Cluster markers are not reused.
                mViews.remove(it.id)
                CoroutineScope(mainDispatcher).launch {
                    viewState?.destroy()
                }
            } else {
                viewState?.hide()
            }
        }

        lock.withLock {
            markersHidden.set(true)
            hideChanged.signalAll()
        }
    }

    private fun resetMarkerVisibility(locations: List<MPViewModel>) {
        locations.forEach { viewModel ->
            val viewState = mViews[viewModel.id]
            viewState?.resetMarker()
            viewState?.resetPolygon()
            viewState?.resetLabel()
            viewState?.resetGroundOverlay()
        }
    }

    private suspend fun updateSelection(viewModel: MPViewModel?, cfg: MPMapRendererConfig) {
        when {
            viewModel == null -> {
                // Deselecting only acts when a polygon is currently shown. Both the polygon and
                // selectedModel are cleared then.
                if (selectionPolygon != null) {
                    withContext(mainDispatcher) { selectionPolygon?.remove() }
                    selectionPolygon = null
                    selectedModel = null
                }
            }
            // Selecting the same model again does not redraw the polygon.
            viewModel == selectedModel -> {  // no change
                return
            }
            else -> {
                withContext(mainDispatcher) { selectionPolygon?.remove() }
                drawSelection(viewModel, cfg)
                selectedModel = viewModel
            }
        }
    }

    /**
     * destroyed is set before any view state is destroyed, so an ongoing render stops at its next
     * check.
     */
    internal fun clear() {
        destroyed = true
        mViews.forEach {
            it.value.destroy()
        }
        mViews.clear()
    }

    /**
     * Returns null when no view state exists for the id.
     */
    internal fun getMarker(locationId: String): Marker? = mViews[locationId]?.marker

    internal suspend fun renderLocations(locations: MutableList<MPViewModel>, cfg: MPMapRendererConfig) {
        withContext(ioDispatcher) {
            rendererConfig = cfg

            // clear() may run while a render is in progress. The destroyed flag is checked between
            // stages so the render stops early, and on the main thread before a stage adds to the
            // map.
            if(destroyed){
                return@withContext
            }

            // Keep the projection used to compute the screen points.
            mCurrentProjection = (cfg.projection as MPProjection).projection

            //Merge new and old locations so that we can update visibility of all locations
            val allLocations = this@MapRenderer.locations + locations.toSet()

            withContext(mainDispatcher) {
                // Update markers visibility. Also removes clustered markers to prevent leaks.
                hideMarkers(allLocations)
                // New view states join before the stages below reset, update and sort them.
                addMarkers(locations)
            }

            updateSelection(locations.firstOrNull { it.isSelected }, cfg)

            if(destroyed){
                return@withContext
            }

            resetMarkerVisibility(locations)

            // Compute markers updates, before the sort below: updating a view model sets its
            // marker state again, which must not undo a hide the sort has made.
            computeUpdates(locations)

            if (cfg.collisionHandling.ofType(MPCollisionHandling.ALLOW_OVERLAP) || MPDebugLog.isRenderAll()) {
                // No sort job runs in this case, so the flag is set here directly. Otherwise the
                // wait below would never end.
                markersSorted.set(true)
            } else {
                CoroutineScope(ioDispatcher).launch {
                    // This will sort & set visibility of location icons
                    sortMarkerIcons(locations, cfg.collisionHandling)
                }
            }

            // Waits until both computeUpdates and sortMarkerIcons have finished. Each sets its
            // flag and signals while holding this same lock, so a signal cannot slip in between
            // the check and await(). The loop also covers spurious wakeups.
            lock.withLock {
                while (!updatesComputed.get() || !markersSorted.get()) {
                    try {
                        stateChanged.await()
                    } catch (e: InterruptedException) {
                        return@withContext
                    }
                }
            }

            if(destroyed){
                return@withContext
            }

            withContext(mainDispatcher) {
                // Apply markers updates, unless clear() has run on the main thread since the check
                // above.
                if (!destroyed) {
                    doRender(locations)
                }
            }

            // Wait until the markers have been added to the map and the old ones hidden.
            lock.withLock {
                // This second wait needs addMarkers (markersReady) and hideMarkers
                // (markersHidden). Both ran on the main dispatcher above, and both signal
                // hideChanged under the lock.
                while (!markersReady.get() || !markersHidden.get()) {
                    try {
                        hideChanged.await()
                    } catch (e: InterruptedException) {
                        return@withContext
                    }
                }
            }
        }

        // Reset render states.
        updatesComputed.set(false)
        markersSorted.set(false)
        markersReady.set(false)
        markersHidden.set(false)

        // When the renderer has been destroyed there's no need to store the
        // latest data.
        if(destroyed){
            // Once destroyed, the data from this render is dropped instead of being kept for the
            // next merge.
            this.locations.clear()
            mViews.clear()
        }
        else{
            // This list is merged into the next call's allLocations, so its markers can be hidden
            // if they are no longer present.
            this.locations = locations
        }
    }

    /**
     * The view state is updated and shown first. The selection is then refreshed from the view
     * state's own view model, using the config from the last render. Nothing happens when model is
     * null.
     */
    suspend fun selectLocation(locationId: String, model: MPLocationViewModel?) {
        val viewState = mViews[locationId]

        model?.let {
            viewState?.updateViewModel(it)
            viewState?.updateIcon(false)

            withContext(mainDispatcher) {
                viewState?.changeMarkerVisibility(true)

                rendererConfig?.let {cfg ->
                    updateSelection(viewState?.viewModel, cfg)
                }
            }
        }
    }
}
