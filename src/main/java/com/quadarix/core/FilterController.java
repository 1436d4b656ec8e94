/*
 * Tracks MapControl's initialization state and its location filter, and turns each change into a
 * render pass. An MPFilter is evaluated asynchronously, and its result is applied on the main
 * looper only if that filter is still current. A list filter applies at once. Every change ends in
 * refresh, which posts render to the main looper. render hands a MapRenderTask to the render
 * thread; when the task completes it copies the drawn locations and calls the pending success
 * listener on the main looper. Camera idle events and view changes refresh the camera snapshots,
 * report the venue at the camera target and redraw.
 */
package com.quadarix.core;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.core.models.MPOnMarkerClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the state of a MapControl (initialization, data, the filter of the locations shown) and
 * starts the render passes that draw the current floor: when the map has data, when the floor or
 * the filter changes, when the view changes and when the camera stops.
 */
final class FilterController {

    // The states MapControl.init names.
    private static final int STATE_NOT_INITIALIZED = 0;
    private static final int STATE_DATA_SYNC_FAILED = 3;
    /**
     * hasData counts any state at or above this value as having data, and finishInit raises a
     * lower state to it.
     */
    private static final int STATE_MAP = 4;

    /**
     * Gives access to the MapControl, its map state and its camera state. Every render and filter
     * step reaches the map through it.
     */
    final MapControlAccess bridge;
    private final MapControlDelegate viewDelegate;
    private final SelectionAccess selectionDelegate;

    /**
     * While true, hasData is false, so finishInit returns early, render draws nothing and camera
     * events are ignored.
     */
    boolean destroyed;
    /**
     * Set by the first successful finishInit. After that, an init error no longer drops the state
     * to STATE_DATA_SYNC_FAILED.
     */
    boolean initialized;
    /**
     * While true, render returns early. resume clears it and redraws.
     */
    boolean stopped;
    /**
     * Copied into the render state at the start of each pass, so a change takes effect on the next
     * render.
     */
    MPClusterIconAdapter clusterIconAdapter;

    /**
     * One instance is reused by every pass. The render task fills renderedLocations, which the
     * completion callback copies out.
     */
    private final RenderState renderState = new RenderState();
    /**
     * The locations the last finished render pass drew: the only ones a map click or a live badge
     * reaches. A copy taken on the render thread, as the next pass rebuilds its own list there.
     */
    volatile ArrayList<MPLocation> locations = new ArrayList<>();

    private final HashMap<String, MPOnMarkerClickListener> markerClickListeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int state = STATE_NOT_INITIALIZED;
    private View view;
    private OnVenueFoundAtCameraTargetListener venueFoundListener;
    /**
     * The filter setFilter(MPFilter, ...) applied, evaluated again when the data, the floor or the
     * camera changes; null for a filter given as a list of locations.
     */
    private MPFilter filter;
    private boolean filterActive;
    /**
     * Told when the render pass after a filter change has drawn it.
     */
    private MPSuccessListener successListener;

    /**
     * After a synchronization the locations may be new, so the filter is applied again and the
     * map redrawn.
     */
    final OnSyncDataReadyListener syncListener = error -> onSyncReady(error);

    FilterController(MapControlAccess bridge, MapControlDelegate viewDelegate, SelectionAccess selectionDelegate) {
        this.bridge = bridge;
        this.viewDelegate = viewDelegate;
        this.selectionDelegate = selectionDelegate;
    }

    final int getState() {
        return state;
    }

    final void setState(int state) {
        this.state = state;
    }

    /**
     * @return whether the map has its data and can be drawn
     */
    final boolean hasData() {
        // For example, state 4 and not destroyed gives true, while state 3 after a failed sync
        // gives false.
        return !destroyed && state >= STATE_MAP;
    }

    /**
     * Ends MapControl's initialization: with no error the map has its data, is drawn and the ready
     * listener hears of success; with an error the listener hears of it. Only the first result
     * reaches the listener.
     */
    final void finishInit(MIError miError) {
        if (destroyed) {
            return;
        }
        if (miError == null) {
            initialized = true;
            // The state only ever rises here, so a higher value given earlier through setState is
            // kept.
            if (state < STATE_MAP) {
                state = STATE_MAP;
            }
            // The listener is read before the venue lookup, so it hears the venue at the initial
            // camera target.
            venueFoundListener = selectionDelegate.getVenueFoundListener();
            findVenueAtCameraTarget();
            refresh();
        } else if (!initialized) {
            // Applies only before the first success. A later error leaves a drawable map in
            // STATE_MAP.
            state = STATE_DATA_SYNC_FAILED;
        }
        // The view delegate reports the result once QuadaRix is ready; null reports success.
        viewDelegate.onError(miError);
    }

    private void onSyncReady(MIError error) {
        // A failed sync changes nothing, so the previous filter result and drawing remain.
        if (error == null) {
            reset();
        }
    }

    /**
     * Applies the filter again and redraws the map, for data that may have changed.
     */
    final void reset() {
        resetFilter();
        refresh();
    }

    /**
     * Evaluates the current filter again; the map is redrawn when its locations arrive.
     */
    final void resetFilter() {
        // The filter is captured so the field can be compared with it when the result arrives.
        // After a list filter, filter is null and nothing is evaluated again.
        final MPFilter current = filter;
        if (current != null) {
            QuadaRix.getLocationsAsync(new MPQuery.Builder().build(), current,
                    (result, error) -> BackgroundExecutor.postMainLooper(() -> onFilterReset(current, result, error)));
        }
    }

    private void onFilterReset(MPFilter current, List<MPLocation> result, MIError error) {
        // A filter replaced or cleared in the meantime is not applied.
        if (current == filter && error == null && result != null) {
            bridge.getMapState().setLocations(result);
            refresh();
        }
    }

    /**
     * Starts a render pass when the map has its data and a provider and the MapControl is not
     * stopped. It is posted to the main looper even from the main thread, so the floor or filter
     * change that asked for it is complete when it runs.
     */
    final void refresh() {
        // Calls are not merged. Each refresh posts its own render, and each render that passes its
        // checks queues its own MapRenderTask.
        mainHandler.post(this::render);
    }

    private void render() {
        MPIMapProvider mapProvider = bridge.getMapState().getCameraState().getProvider();
        if (!hasData() || stopped || mapProvider == null) {
            return;
        }
        // The registry is held weakly. If it is gone, the selection highlight rule is null, and
        // the weak reference itself still goes to the task.
        WeakReference<DisplayRuleRegistry> registryRef = QuadaRix.getInstance().getDisplayRuleRef();
        DisplayRuleRegistry registry = registryRef.get();
        MPSolution solution = QuadaRix.getSolution();
        // Without a solution, LabelConstants' default collision handling is used.
        MPCollisionHandling collisionHandling = solution != null
                ? solution.getConfig().getCollisionHandling() : LabelConstants.DEFAULT_COLLISION_HANDLING;
        // The projection is read from the camera operator at render time, not taken from
        // CameraState's snapshot.
        MPMapRendererConfig rendererConfig = new MPMapRendererConfig(
                mapProvider.getCameraOperator().getProjection(), true, collisionHandling,
                registry != null ? registry.getSolutionRule(MPSolutionDisplayRule.SELECTION_HIGHLIGHT) : null);
        renderState.clusterIconAdapter = clusterIconAdapter;
        BackgroundExecutor.postRender(new MapRenderTask(rendererConfig, renderState,
                () -> {
                    // Runs on the render thread when the task completes. The copy is published
                    // through the volatile field before the main-looper callback is posted.
                    locations = new ArrayList<>(renderState.renderedLocations);
                    BackgroundExecutor.postMainLooper(this::onRendered);
                }, bridge, registryRef));
    }

    private void onRendered() {
        // The listener is cleared before it is called, so it fires once, on the first pass that
        // completes after it was set.
        MPSuccessListener listener = successListener;
        successListener = null;
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Shows only the locations the filter finds; see applyLocationFilter for the behaviour.
     */
    final void applyFilter(final MPFilter filter, final boolean moveCamera, final boolean showInfoWindow, final int animationDuration,
                           final boolean allowFloorChange, final MPSuccessListener listener, final boolean zoomToFit) {
        // The field is set before the async query. A later applyFilter, applyLocationFilter or
        // clearFilter therefore replaces it, and the check below drops the stale result.
        this.filter = filter;
        QuadaRix.getLocationsAsync(new MPQuery.Builder().build(), filter,
                (result, error) -> BackgroundExecutor.postMainLooper(() -> {
                    // An error or a null result is dropped, and the map keeps its current
                    // locations.
                    if (filter == this.filter && error == null && result != null) {
                        showLocations(result, moveCamera, showInfoWindow, animationDuration, allowFloorChange, listener, zoomToFit);
                    }
                }));
    }

    /**
     * Shows only the given locations. With moveCamera the camera moves to them, fitting their
     * bounds with zoomToFit, and with showInfoWindow a single location is selected with its info
     * window. The list form does not change the floor.
     *
     * @return false when the map has no data yet
     */
    final boolean applyLocationFilter(List<MPLocation> locations, boolean moveCamera, boolean showInfoWindow, int animationDuration,
                                      MPSuccessListener listener, boolean zoomToFit) {
        if (!hasData()) {
            return false;
        }
        // Clearing filter stops resetFilter from re-evaluating an earlier MPFilter and drops any
        // of its pending results. Passing false means this path never changes the floor.
        filter = null;
        showLocations(locations, moveCamera, showInfoWindow, animationDuration, false, listener, zoomToFit);
        return true;
    }

    private void showLocations(List<MPLocation> filtered, boolean moveCamera, boolean showInfoWindow, int animationDuration,
                               boolean allowFloorChange, MPSuccessListener listener, boolean zoomToFit) {
        MapControlState mapState = bridge.getMapState();
        mapState.setLocations(filtered);
        filterActive = true;
        successListener = listener;

        MPIMapProvider mapProvider = mapState.getCameraState().getProvider();
        // The camera moves only when moveCamera is set, a provider exists and there is at least
        // one location.
        if (moveCamera && mapProvider != null && !filtered.isEmpty()) {
            MPLatLngBounds.Builder boundsBuilder = new MPLatLngBounds.Builder();
            boolean onCurrentFloor = false;
            for (MPLocation location : filtered) {
                MPLatLngBounds bounds = location.getBounds();
                if (bounds != null) {
                    boundsBuilder.include(bounds.getSouthWest());
                    boundsBuilder.include(bounds.getNorthEast());
                }
                // True if any location lies on the floor shown now. For example, with locations on
                // floors 2 and 3 and floor 1 shown, this stays false, so with allowFloorChange the
                // first location's floor, 2, is selected.
                onCurrentFloor |= location.getFloorIndex() == mapState.getFloor();
            }
            if (allowFloorChange && !onCurrentFloor) {
                bridge.getMapControl().selectFloor(filtered.get(0).getFloorIndex());
            }
            MPLatLngBounds bounds = boundsBuilder.build();
            if (zoomToFit) {
                // Animation is on for any positive duration. With zoomToFit the whole bounds are
                // fitted; otherwise the camera is centred on the centre of the bounds, starting
                // from its current position.
                CameraMover.moveCameraToBounds(mapProvider, bounds, animationDuration > 0);
            } else {
                MPLatLng center = bounds.getCenter();
                CameraMover.moveCameraToPoint(mapProvider, mapProvider.getCameraOperator().getCameraPosition(),
                        new MPPoint(center.getLat(), center.getLng()), animationDuration > 0, 0, animationDuration, null);
            }
        }
        // A location is selected only when exactly one is shown. The selection keeps the camera
        // still, since the move above has already run.
        if (showInfoWindow && filtered.size() == 1) {
            selectionDelegate.selectLocation(filtered.get(0), new MPSelectionBehavior.Builder()
                    .setMoveCamera(false).setShowInfoWindow(true).setAllowFloorChange(allowFloorChange).build());
        }
        refresh();
    }

    /**
     * Shows every location again.
     */
    final void clearFilter() {
        // Nulling filter first means a pending applyFilter or resetFilter result no longer
        // matches, so it is not applied.
        filter = null;
        filterActive = false;
        bridge.getMapState().setLocations(new ArrayList<>());
        refresh();
    }

    final boolean isFilterActive() {
        return filterActive;
    }

    /**
     * When the camera stops, the venue and building at its target are looked up and the map is
     * redrawn for the new view.
     */
    final void onCameraEvent(MPCameraEvent event) {
        CameraState tracker = bridge.getMapState().getCameraState();
        // Only IDLE counts, and events while the camera moves are ignored.
        if (event != MPCameraEvent.IDLE || destroyed || tracker.getProvider() == null) {
            return;
        }
        // Both snapshots are refreshed before getZoom is read, so the floor selector gets the zoom
        // the camera stopped at.
        tracker.refreshCameraPosition();
        tracker.refreshProjection();
        selectionDelegate.getFloorSelectorController().onZoomChanged(tracker.getZoom());
        findVenueAtCameraTarget();
        refresh();
    }

    /**
     * From now on the venue at the camera target is reported to the listener.
     */
    final void setVenueFoundListener(OnVenueFoundAtCameraTargetListener listener) {
        venueFoundListener = listener;
    }

    /**
     * Tells the venue listener the venue whose bounds hold the camera target, or null.
     */
    private void findVenueAtCameraTarget() {
        MPIMapProvider mapProvider = bridge.getMapState().getCameraState().getProvider();
        MPVenueCollection venues = QuadaRix.getVenues();
        if (venueFoundListener == null || mapProvider == null || venues == null) {
            return;
        }
        MPLatLng target = mapProvider.getCameraOperator().getCameraPosition().getTarget();
        MPVenue found = null;
        // The loop visits every venue but keeps the first whose bounds contain the target. Edges
        // count as inside, so a target exactly on the north-east corner matches.
        for (MPVenue venue : venues.getVenueList()) {
            MPLatLngBounds bounds = venue.getBounds();
            if (found == null && bounds != null
                    && target.getLat() >= bounds.getSouthWest().getLat() && target.getLat() <= bounds.getNorthEast().getLat()
                    && target.getLng() >= bounds.getSouthWest().getLng() && target.getLng() <= bounds.getNorthEast().getLng()) {
                found = venue;
            }
        }
        // Called with null when no venue contains the target.
        venueFoundListener.onVenueFoundAtCameraTargetListener(found);
    }

    /**
     * Takes the map view; the floor selector's view is shown in it.
     */
    final void attachView(View view) {
        this.view = view;
        refreshFloorSelector();
    }

    final View getView() {
        return view;
    }

    /**
     * The view's size or padding changed: the camera and projection are read again, and the map is
     * redrawn for the venue at the camera target.
     */
    final void updateView() {
        // Does nothing until a provider is set. Unlike onCameraEvent, it does not pass the zoom to
        // the floor selector.
        CameraState tracker = bridge.getMapState().getCameraState();
        if (tracker.getProvider() == null) {
            return;
        }
        tracker.refreshCameraPosition();
        tracker.refreshProjection();
        findVenueAtCameraTarget();
        refresh();
    }

    /**
     * Puts the floor selector's view in the map view, if it is not shown yet, and gives it the
     * floors of the current building.
     */
    final void refreshFloorSelector() {
        FloorSelectorController controller = selectionDelegate.getFloorSelectorController();
        MPFloorSelectorInterface selector = controller.getSelector();
        if (selector == null) {
            return;
        }
        View selectorView = selector.getView();
        // The selector view is added only to a ViewGroup and only while it has no parent, so
        // repeated calls never add it twice.
        if (view instanceof ViewGroup && selectorView != null && selectorView.getParent() == null) {
            ((ViewGroup) view).addView(selectorView);
        }
        // Runs even when the view was not added, so the floor list follows the controller's
        // current building.
        controller.updateFloorList(controller.building);
    }

    /**
     * The listeners of route markers ("START_MARKER", "END_MARKER"), by marker id.
     */
    final Map<String, MPOnMarkerClickListener> getMarkerClickListeners() {
        // The live map is returned, so callers add and remove listeners in it directly.
        return markerClickListeners;
    }

    final void resume() {
        stopped = false;
        refresh();
    }

    /**
     * Drops the view, listeners and filter of a destroyed MapControl.
     */
    final void release() {
        // state, destroyed, stopped and the last drawn locations are left as they are.
        view = null;
        venueFoundListener = null;
        filter = null;
        successListener = null;
        clusterIconAdapter = null;
        markerClickListeners.clear();
    }
}
