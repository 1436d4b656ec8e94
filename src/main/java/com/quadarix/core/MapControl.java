package com.quadarix.core;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.QuadaRixException;
import com.quadarix.core.models.IInfoWindowAdapter;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPIMarker;
import com.quadarix.core.models.MPMapStyle;
import com.quadarix.core.models.MPOnInfoWindowClickListener;
import com.quadarix.core.models.MPOnMarkerClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * MapControl provides methods used to edit the properties and state of the map.
 *
 * <div class="ExternalClassExample">
 * <b>Setting a filter:</b>
 * <br>
 * <pre class="prettyprint">
 * myMapControl.setFilter(
 *      new MPFilter.Builder()
 *              .setTypes(arrayList.toArray())
 *              .build(),
 *      new MPFilterBehavior.Builder().build(), null
 *      );
 *</pre>
 * <b>Clearing the filter:</b>
 * <br>
 * <pre class="prettyprint">
 * myMapControl.clearFilter();
 * </pre>
 * <b>Selecting a location:</b>
 * <br>
 * <pre class="prettyprint">
 * myMapControl.selectLocation("1631b70536324084ac7813a2", new MPSelectionBehavior.Builder().setShowInfoWindow(false).setMoveCamera(true).build());
 * </pre>
 * <b>De-selecting a location:</b>
 * <br>
 * <pre class="prettyprint">
 * myMapControl.deSelectLocation();
 * </pre>
 * <b>Selecting a new floor index:</b>
 * <br>
 * <pre class="prettyprint">
 * myMapControl.selectFloor(0);
 * </pre>
 */
public final class MapControl {

    // Listener hub, central store of listeners registered by the developer.
    private MapControlListeners listenerHub;

    // Manages selecting of locations and floors.
    private LocationSelector selectionController;
    // Manages filtering of locations.
    private FilterController filterController;
    // Shows the user position on the map.
    private PositionController positionController;

    // Live data subscriber.
    private LiveDataSubscriber liveData;

    // Singleton, general instance of the QuadaRix SDK
    private QuadaRix quadaRix;

    // Weak reference to the Context used on construction
    private WeakReference<Context> contextRef = new WeakReference<>(null);

    /**
     * Constructor handling synchronization with QuadaRix
     *
     * @param config MPMapConfig
     * @param readyListener  OnMapControlReadyListener
     */
    private MapControl(MPIMapConfig config, final OnMapControlReadyListener readyListener) {
        // Report a failed initialization.
        if (QuadaRix.hasInitializationFailed()) {
            // When this check passes, the listener gets a null MapControl and error 10, and the
            // instance is never registered with QuadaRix or initialized.
            readyListener.onMapControlReady(null, new MIError(MIError.NETWORK_ERROR, "QuadaRix has failed initialization due to network issues"));
            return;
        }
        // Ensure QuadaRix has been initialized.
        if (!DeveloperChecks.requireInitialized(MPDebugLog.sGeneralTag + "MapControl ERROR: " +
                "Must be called AFTER calling QuadaRix.initialize()")) {
            // On this path the ready listener is never called, and every controller field stays
            // null.
            return;
        }

        System.currentTimeMillis();
        Context context = config.getContext();
        // Held weakly so the control does not keep the Activity alive. getContext() can therefore
        // return null later, and init() treats a null context as an error.
        setContextRef(new WeakReference<>(context));
        // The bridge and the three delegates are field initializers, so they already exist here
        // even though they are declared further down. They read mapState, mapPadding and the
        // controllers only when called, so these fields must be assigned before any controller or
        // applyConfig uses them.
        mapState = new MapControlState(this);
        mapPadding = new ViewState();
        // Set listener references
        listenerHub = new MapControlListeners(bridge, stateDelegate, selectionDelegate);

        // Initialize sub-controllers
        Context currentContext = getContext();
        WeakReference<Context> contextRef = new WeakReference<>(currentContext);
        // The hub must exist before applyConfig, because attachMapProvider hands the provider to
        // listenerHub.
        selectionController = new LocationSelector(bridge, stateDelegate, viewDelegate);
        filterController = new FilterController(bridge, viewDelegate, selectionDelegate);
        positionController = new PositionController(bridge, config);
        // Set listeners for the user.
        listenerHub.setMapControlReadyListener(readyListener);
        quadaRix = QuadaRix.getInstance();
        // A second registration of the same instance throws, after the controllers have already
        // been built.
        if(!quadaRix.addMapControl(this)) {
            throw new QuadaRixException("ERROR: This MapControl instance has already been registered");
        }
        // applyConfig runs before init(), but it only queues the provider attachment on the main
        // looper. init() therefore runs before the provider and view are attached.
        applyConfig(config);
        init();
    }

    /**
     * Create a MapControl instance
     *
     * @param config    A MPMapConfig object containing the map parameters
     * @param listener  A OnMapControlReadyListener that will be called when the map control is ready
     */
    public static void create(MPIMapConfig config, OnMapControlReadyListener listener) {
        // Both branches construct on the main looper. When QuadaRix reports an error, no
        // MapControl is built and the listener hears the error.
        if (QuadaRix.isReady()) {
            // QuadaRix is ready, construct immediately.
            BackgroundExecutor.postMainLooper(() -> createAsync(config, listener));
        } else {
            // Otherwise, wait.
            QuadaRix.addOnQuadaRixReadyListener((error) -> createWhenReady(config, listener, error));
        }
    }

    /**
     * Start handling live data updates for the given domain type.
     *
     * @param domainType The domain type to use when fetching live data.
     */
    public void enableLiveData(String domainType) {
        // A null listener still subscribes the domain type; it only means no callback receives
        // updates.
        enableLiveData(domainType, null);
    }

    /**
     * Start handling live data updates for the given domain type and listen to updates.
     *
     * @param domainType The domain type for which to enable live data updates.
     * @param listener The listener that receives live data messages from the server.
     */
    public void enableLiveData(String domainType, OnLiveLocationUpdateListener listener) {
        // Lazy-Create the live data controller.
        if (liveData == null) {
            // The subscriber is created once per MapControl, even when domainType is null. The
            // floor listener below is therefore registered only once, however often this is
            // called.
            MapStateAccess stateRef = stateDelegate;
            MapControlBridge bridgeRef = bridge;
            Context context = getContext();
            WeakReference<Context> contextRef = new WeakReference<>(context);
            MapControlDelegate delegateRef = viewDelegate;
            liveData = new LiveDataSubscriber(bridgeRef, stateRef, delegateRef);

            // The building and floor arguments are ignored; every floor change triggers a live
            // data refresh for the camera view.
            OnFloorUpdateListener floorUpdateListener = (currentVenue, currentFloor) ->  {
                onFloorUpdated(currentVenue, currentFloor);
            };

            // Ensure the live data can perform updates when the floor changes.
            listenerHub.addFloorUpdateListener(floorUpdateListener);
        }
        // If a domain type was given, store and subscribe.
        if (domainType != null) {
            // A null domainType only creates the subscriber, without logging or subscribing.
            LogEventBuilder builder = LogEventBuilder.create(LogDomain.LIVE_DATA,
                    Event.LIVEDATEA_ENABLED_FOR_MAP).putParameter("domain_type", domainType);
            LogManager.getInstance().addEntry(builder);

            liveData.subscribeDomain(domainType, listener);
        }
    }

    /**
     * Selects a location.
     *
     * @param location The location to select.
     * @param behavior The selection behavior.
     */
    public void selectLocation(MPLocation location, MPSelectionBehavior behavior) {
        selectionController.selectLocation(location, behavior);
    }

    /**
     * Selects the location with the given id.
     *
     * @param locationId The id of the location to select.
     * @param behavior   The selection behavior.
     */
    public void selectLocation(String locationId, MPSelectionBehavior behavior) {
        LocationSelector selector = selectionController;
        // This does nothing until QuadaRix is initialized. An unknown id gives a null location
        // from getLocationById, and that null is passed on to the selector.
        if (QuadaRix.isInitialized()) {
            selector.selectLocation(QuadaRix.getLocationById(locationId), behavior);
        }
    }

    /**
     * Applies a filter to the locations shown on the map.
     *
     * @param filter   The filter to apply.
     * @param behavior The filter behavior.
     * @param listener Notified when the filter has been applied.
     */
    public void setFilter(MPFilter filter, MPFilterBehavior behavior, MPSuccessListener listener) {
        // behavior must be non-null, since it is dereferenced directly. Its values are passed by
        // position, so this argument order must match applyFilter.
        filterController.applyFilter(filter, behavior.getMoveCamera(), behavior.getShowInfoWindow(), behavior.getAnimationDuration(),
                behavior.getAllowFloorChange(), listener, behavior.getZoomToFit());
    }

    /**
     * Shows only the given locations on the map.
     *
     * @param locations The locations to show.
     * @param behavior  The filter behavior.
     * @return the result of applying the filter.
     */
    public boolean setFilter(List<MPLocation> locations, MPFilterBehavior behavior) {
        // behavior must be non-null. No success listener is passed on this overload, and
        // zoom-to-fit is read from the field rather than a getter.
        boolean moveCamera = behavior.getMoveCamera();
        boolean showInfoWindow = behavior.getShowInfoWindow();
        int animationDuration = behavior.getAnimationDuration();
        behavior.getAllowFloorChange();
        return filterController.applyLocationFilter(locations, moveCamera, showInfoWindow, animationDuration, null, behavior.mZoomToFit);
    }

    /**
     * Lazily create a listener which will return the success of the constructor operation when created.
     *
     * @param config      the map config
     * @param readyListener the target listener to call when created
     * @param miError the error value to pass onward
     */
    private static void createWhenReady(MPIMapConfig config, final OnMapControlReadyListener readyListener, MIError miError) {
        // The error is only forwarded here. constructIfNoError decides on the main looper whether
        // to build the control.
        BackgroundExecutor.postMainLooper(() -> constructIfNoError(miError, config, readyListener));
    }

    /**
     * Registers an OnCameraEventListener.
     *
     * @param listener the listener to add
     */
    public void addOnCameraEventListener(MPCameraEventListener listener) {
        // The cast requires the hub to return its own live ArrayList. Anything else throws
        // ClassCastException, and a copy would silently drop the add. Duplicates, compared with
        // equals, are ignored.
        ArrayList<MPCameraEventListener> listeners = (ArrayList) listenerHub.getCameraEventListeners();
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Unregisters an OnCameraEventListener.
     *
     * @param onCameraEventListener the listener to remove
     */
    public void removeOnCameraEventListener(MPCameraEventListener onCameraEventListener) {
        ((ArrayList) listenerHub.getCameraEventListeners()).remove(onCameraEventListener);
    }

    /**
     * Registers a FloorUpdateListener.
     *
     * @param listener the listener to add
     */
    public void addOnFloorUpdateListener(OnFloorUpdateListener listener) {
        listenerHub.addFloorUpdateListener(listener);
    }

    /**
     * Clears the current filter.
     */
    public void clearFilter() {
        filterController.clearFilter();
    }

    /**
     * De-selects the currently selected location.
     */
    public void deSelectLocation() {
        selectionController.clearLocationSelection();
    }

    /**
     * Stop handling live data updates related to the provided domain type.
     *
     * @param domainType The domain type to stop live data subscription for.
     */
    public void disableLiveData(String domainType) {
        if (liveData != null) {
            liveData.unsubscribeDomainType(domainType);
        }
    }

    /**
     * Get the position controller of this MapControl.
     *
     * @return The position controller associated with this instance.
     */
    final PositionController getPositionController() {
        return positionController;
    }

    /**
     * Get the associated filtering instance for this MapControl.
     *
     * @return the filter controller.
     */
    final FilterController getFilterController() {
        return filterController;
    }


    /**
     * Get the associated selection instance for this MapControl.
     *
     * @return the selection controller.
     */
    final LocationSelector getSelectionController()
    {
        return selectionController;
    }

    /**
     * @return the listener hub, responsible for managing application-facing events.
     */
    final MapControlListeners getListenerHub() {
        return listenerHub;
    }

    /**
     * Get the current building.
     *
     * @return The current building.
     */
    public MPBuilding getCurrentBuilding() {
        return mapState.getBuilding();
    }

    /**
     * @return The floor currently selected in the floor selector
     */
    @Nullable
    public MPFloor getCurrentBuildingFloor() {
        FloorSelectorController controller = selectionController.getFloorSelectorController();
        // Returns null when no building is set or the selected index is not a floor of that
        // building.
        return controller.building != null && controller.building.hasFloorIndex(controller.floorIndex)
                ? controller.building.getFloorByIndex(controller.floorIndex) : null;
    }

    /**
     * Get the index of the current QuadaRix floor.
     *
     * @return The index of the current QuadaRix floor.
     */
    public int getCurrentFloorIndex() {
        return mapState.getFloor();
    }

    /**
     * Get the current camera position zoom level in QuadaRix units.
     *
     * @return      A value representing a zoom level in QuadaRix units.
     */
    public double getCurrentQuadaRixZoom() {
        return mapState.getCameraState().getZoom();
    }

    /**
     * Get the current venue.
     *
     * @return the current venue
     */
    public MPVenue getCurrentVenue() {
        return mapState.getVenue();
    }

    /**
     * Get the floor selector interface associated with this map control.
     *
     * @return A floor selector interface.
     */
    @Nullable
    public MPFloorSelectorInterface getFloorSelector() {
        return selectionController.getFloorSelectorController().getSelector();
    }

    /**
     * Fetches an MPLocation object.
     *
     * @param marker The marker from which to fetch the corresponding MPLocation object.
     * @return The corresponding MPLocation object, if any.
     */
    @Nullable
    public MPLocation getLocation(MPIMarker marker) {
        // Returns null for a null marker or for a marker id that has no matching location.
        return marker != null && QuadaRix.getLocationById(marker.getId()) != null ? QuadaRix.getLocationById(marker.getId()) : null;
    }

    /**
     * Get the current MPMapStyle, if any, applied to the base map visuals
     *
     * @return Null if the map style has not been set, otherwise the custom MapProvider-specific
     * style descriptor object that was used to set the map style.
     */
    @Nullable
    public MPMapStyle getMapStyle() {
        TileOverlayManager overlayManager = mapState.getTileOverlayManager();
        // Returns null when no overlay manager is set on the map state.
        return overlayManager != null ? overlayManager.getMapStyle() : null;
    }

    /**
     * Returns the bottom padding of the map viewport in pixels.
     *
     * @return The inset to the bottom edge of the viewport
     */
    public int getMapViewPaddingBottom() {
        return mapPadding.getViewport().getBottom();
    }

    /**
     * Returns the end padding of the map viewport in pixels.
     *
     * @return The inset to the end edge of the viewport
     */
    public int getMapViewPaddingEnd() {
        return mapPadding.getViewport().getEnd();
    }

    /**
     * Returns the start padding of the map viewport in pixels.
     *
     * @return The inset to the start edge of the viewport
     */
    public int getMapViewPaddingStart() {
        return mapPadding.getViewport().getStart();
    }

    /**
     * Returns the top padding of the map viewport in pixels.
     *
     * @return The inset to the top edge of the viewport
     */
    public int getMapViewPaddingTop() {
        return mapPadding.getViewport().getTop();
    }

    /**
     * Moves the camera to the given entity and selects its floor.
     *
     * @param entity The entity to move the camera to.
     */
    public void goTo(MPEntity entity) {
        // A null entity is a no-op.
        if (entity == null) return;
        if (entity.isPoint()) {
            MPCameraPosition cameraPosition = ((MapControlBridge) filterController.bridge).mapControl.mapState.
                    getCameraState().getProvider().getCameraOperator().getCameraPosition();
            MPPoint position = entity.getPosition();
            MPIMapProvider mapProvider = mapState.getCameraState().getProvider();
            // Zoom in to level 20 when zoomed further out, otherwise keep the zoom level.
            float defaultZoom = mapState.getCameraState().getZoom() < 20 ? 20f : 0f;
            CameraMover.moveCameraToPoint(mapProvider, cameraPosition, position, true, defaultZoom, 0, null);
        } else {
            CameraMover.moveCameraToBounds(mapState.getCameraState().getProvider(), entity.getBounds(), true);
        }
        // The floor comes from entity.getPosition() for both points and bounds. It is applied
        // after the camera move.
        int floor = entity.getPosition().getFloorIndex();
        if (floor != getCurrentFloorIndex()) {
            // The map state, the selection controller and the floor selector are all updated, so
            // the three agree on the floor.
            mapState.setFloor(floor);
            selectFloor(floor);

            if (getFloorSelector() != null) {
                getFloorSelector().setSelectedFloorByZIndex(floor);
            }
        }
    }

    /**
     * Hides/shows the default build-in floor selector.
     *
     * @param hide If true, hide the floor selector. Otherwise, show floor selector.
     */
    public void hideFloorSelector(boolean hide) {
        selectionController.getFloorSelectorController().setSuppressed(hide);
    }

    /**
     * Whether the MapControl instance has left the not initialized state.
     *
     * @return whether this instance has been initialized.
     */
    final boolean hasData() {
        // Any state above 0 (STATE_NOT_INITIALIZED) counts as having data.
        return filterController.getState() > 0;
    }

    /**
     * @return whether the floor selector is hidden
     */
    public boolean isFloorSelectorHidden() {
        return selectionController.getFloorSelectorController().isSuppressed();
    }

    /**
     * @return whether user position is shown on the map.
     */
    public boolean isUserPositionShown() {
        return mapState.isTracking();
    }

    /**
     * Resets the filter controller when it is past the data synchronization states.
     */
    final void refreshState() {
        // filterController is null when the constructor returned before building the controllers.
        if (filterController == null) {
            return;
        }
        int state = filterController.getState();
        switch (state) {
            case 0: // STATE_NOT_INITIALIZED
            case 1: // STATE_DATA_NOT_SYNCHRONIZED
            case 2: // STATE_DATA_SYNCHRONIZING
            case 3: // STATE_DATA_SYNC_FAILED
                // Ignored.
                break;
            // States 4 to 7 (map, navigation, search, render route) are reset; states 0 to 3 are
            // still synchronizing data and are left untouched.
            default:
                filterController.reset();
                break;
        }
    }

    /**
     * This function must be called in the activity onDestroy() method
     */
    public void onDestroy() {
        // Flush any pending log events
        LogManager.getInstance().flush();

        // Unregister listeners
        QuadaRix.getInstance().removeSyncListener(filterController.syncListener);
        // init() treats a map state marked ready as unusable on its no-data path and reports error
        // 20 there.
        mapState.markReady();
        listenerHub.clear();

        // Shut down the filter controller and clear the map style
        MapControlState filterMapState = ((MapControlBridge) filterController.bridge).mapControl.mapState;
        // The destroyed and initialized flags are set before release(), so the controller is
        // already marked as torn down when its resources go.
        filterController.destroyed = true;
        filterController.initialized = false;
        if (filterMapState.getCameraState().getProvider() != null) {
            // Setting the map style on the provider requires the main thread.
            DeveloperChecks.checkMainThread();
            filterMapState.getCameraState().getProvider().setMapStyle(null);
        }
        filterController.release();
        positionController.release();

        TileOverlayManager overlayManager = mapState.getTileOverlayManager();
        if (overlayManager != null) {
            overlayManager.clearOverlays();
        }

        // Destroy the selection controller
        if (selectionController.getFloorSelectorController() != null) {
            selectionController.getFloorSelectorController().detach();
            // The building is cleared only when a camera controller exists.
            mapState.setBuilding((MPBuilding) null);
        }

        // Clear the map canvas.
        if (mapState.getCameraState().getProvider() != null) {
            // The info window adapter is detached before the canvas is cleared and the provider is
            // dropped. After this, getMapProvider() returns null.
            mapState.getCameraState().getProvider().setInfoWindowAdapter(null);
            mapState.getCameraState().getProvider().clear();
            mapState.getCameraState().setProvider((MPIMapProvider) null);
        }

        // Back to state 0: hasData() returns false and refreshState() ignores the controller.
        filterController.setState(0);
        QuadaRix.getInstance().unregisterMapControl(this);
        // Cleared last. From here on getContext() returns null.
        contextRef.clear();
    }

    /**
     * This function must be called in the activity onLowMemory() method.
     */
    public void onLowMemory() {
        MPDebugLog.LogW("MapControl","EXTERNAL EVENT - onLowMemory");
        quadaRix.getComponentCallbacks();
    }

    /**
     * This function must be called in the activity onPause() method
     */
    public void onPause() {
        MPDebugLog.LogI("MapControl","EXTERNAL EVENT - onPause");
        LogEventBuilder builder = LogEventBuilder.create(LogDomain.APP_LIFE_TIME, Event.ENTERED_BACKGROUND);
        LogManager.getInstance().addEntry(builder);
    }

    /**
     * This function must be called in the activity onRestoreInstanceState() method
     *
     * @param savedInstanceState bundle obj with saved instance state
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        MPDebugLog.LogI("MapControl","EXTERNAL EVENT - onRestoreInstanceState");
    }

    /**
     * This function must be called in the activity onResume() method
     */
    public void onResume() {
        MPDebugLog.LogI("MapControl","EXTERNAL EVENT - onResume");
    }

    /**
     * This function must be called in the activity onSaveInstanceState() method
     *
     * @param outState bundle obj with saved instance state
     */
    public void onSaveInstanceState(Bundle outState) {
        MPDebugLog.LogI("MapControl","EXTERNAL EVENT - onSaveInstanceState");
    }

    /**
     * This function must be called in the activity onStart() method
     */
    public void onStart() {
        // Resumes the filter controller that onStop() marked as stopped.
        filterController.resume();
        MPDebugLog.LogI("MapControl","EXTERNAL EVENT - onStart");
        LogEventBuilder builder = LogEventBuilder.create(LogDomain.APP_LIFE_TIME, Event.ENTERED_FOREGROUND);
        LogManager.getInstance().addEntry(builder);
    }

    /**
     * This function must be called in the activity onStop() method
     */
    public void onStop() {
        // Only sets a flag; onStart() undoes it through resume().
        filterController.stopped = true;
        MPDebugLog.LogI("MapControl","EXTERNAL EVENT - onStop");
    }

    /**
     * Unregisters an OnFloorUpdateListener.
     *
     * @param listener the listener to remove
     */
    public void removeOnFloorUpdateListener(OnFloorUpdateListener listener) {
        listenerHub.removeFloorUpdateListener(listener);
    }

    /**
     * Selects the specified building and optionally moves the camera to the specified building.
     *
     * @param building   An MPBuilding object.
     * @param moveCamera If true, the camera will move to focus onto the given building.
     */
    public void selectBuilding(MPBuilding building, boolean moveCamera) {
        // The building is set before goTo, which may change the floor. The floor selector lists
        // its floors.
        selectionController.getFloorSelectorController().setBuilding(building);
        mapState.setBuilding(building);
        if (moveCamera) {
            goTo(building);
        }
    }

    /**
     * Selects a floor in a selected building.
     *
     * @param floorIndex An integer representing a floor index in a building.
     */
    public void selectFloor(int floorIndex) {
        selectionController.setFloorIndex(floorIndex);
    }

    /**
     * Selects the given venue.
     *
     * @param venue      MPVenue the venue object to select.
     * @param moveCamera A boolean indicating whether the camera should move the venue.
     */
    public void selectVenue(MPVenue venue, boolean moveCamera) {
        mapState.setVenue(venue);
        if (moveCamera) goTo(venue);
    }

    /**
     * Sets the adapter providing icons for location clusters.
     *
     * @param adapter the cluster icon adapter
     */
    public void setClusterIconAdapter(MPClusterIconAdapter adapter) {
        filterController.clusterIconAdapter = adapter;
    }

    /**
     * Sets the FloorSelector Interface view to be used on the map
     *
     * @param floorSelector A view obj that implements the MPFloorSelectorInterface interface
     */
    public void setFloorSelector(MPFloorSelectorInterface floorSelector) {
        // Attach first, then route floor selections to the hub, then refresh so the new selector
        // reflects the current floors.
        selectionController.getFloorSelectorController().attach(floorSelector, null);
        selectionController.getFloorSelectorController().setFloorListener(listenerHub.getFloorSelectedRouter());
        filterController.refreshFloorSelector();
    }

    /**
     * Sets an InfoWindowAdapter object to customize the default info window used when selecting a location
     *
     * @param infoWindowAdapter An Info Window Adapter object
     */
    public void setInfoWindowAdapter(IInfoWindowAdapter infoWindowAdapter) {
        // Must run on the main thread. Before a provider is attached, this call is a no-op.
        DeveloperChecks.checkMainThread();
        if (mapState.getCameraState().getProvider() != null) {
            mapState.getCameraState().getProvider().setInfoWindowAdapter(infoWindowAdapter);
        }
    }

    /**
     * Sets the extra distance from the edge of the map (in pixels) to use when framing content.
     *
     * @param top    The offset of the padding from the top edge of the map in pixels.
     * @param start  The offset of the padding from the start edge of the map in pixels.
     * @param bottom The offset of the padding from the bottom edge of the map in pixels.
     * @param end    The offset of the padding from the end edge of the map in pixels.
     */
    public void setMapPadding(int top, int start, int bottom, int end) {
        // Requires an attached provider, which is dereferenced without a check. It is set by
        // attachMapProvider and cleared by onDestroy(). The provider takes left, top, right, bottom.
        mapState.getCameraState().getProvider().setPadding(start, top, end, bottom);
        // The padding is stored as well as applied, so the getMapViewPadding* getters return the
        // last values passed here.
        mapPadding.setViewport(new Viewport(top, start, bottom, end));
        filterController.updateView();
    }

    /**
     * Applies a custom style to the map
     *
     * @param style A MPMapStyle object with the new map style.
     */
    public void setMapStyle(MPMapStyle style) {
        // This is a no-op until QuadaRix is initialized or while no overlay manager is set.
        if (DeveloperChecks.ensureInitialized()) {
            TileOverlayManager overlayManager = mapState.getTileOverlayManager();
            if (overlayManager != null) overlayManager.setMapStyle(style);
        }
    }

    /**
     * Sets the listener invoked when the current building changes.
     *
     * @param listener The listener to be invoked when the current building changed
     */
    public void setOnCurrentBuildingChangedListener(OnBuildingFoundAtCameraTargetListener listener) {
        listenerHub.setBuildingFoundListener(listener);
    }

    /**
     * Sets the listener invoked when the current venue changes.
     *
     * @param listener The listener to be invoked when the current venue changed
     */
    public void setOnCurrentVenueChangedListener(OnVenueFoundAtCameraTargetListener listener) {
        listenerHub.setVenueFoundListener(listener);
    }

    /**
     * Could be specified, in order to listen to location cluster click at map control level
     *
     * @param listener the listener to execute
     */
    public void setOnLocationClusterClickListener(OnLocationClusterClickListener listener) {
        listenerHub.setClusterClickListener(listener);
    }

    /**
     * Gets called when selecting a location, either by clicking on a marker or by calling selectLocation()
     *
     * @param listener the target listener
     */
    public void setOnLocationSelectedListener(OnLocationSelectedListener listener) {
        listenerHub.setLocationSelectedListener(listener);
    }

    /**
     * Gets called when the map has been clicked
     *
     * @param listener Used to listen for when the map canvas is clicked by the user
     */
    public void setOnMapClickListener(MPOnMapClickListener listener) {
        listenerHub.setMapClickListener(listener);
    }

    /**
     * Gets called when a marker has been clicked
     *
     * @param listener the target listener
     */
    public void setOnMarkerClickListener(MPOnMarkerClickListener listener) {
        listenerHub.setMarkerClickListener(listener);
    }

    /**
     * Sets a listener for when an info window has been clicked.
     *
     * @param listener used to listen the Info Window selection on the map
     */
    public void setOnMarkerInfoWindowClickListener(MPOnInfoWindowClickListener listener) {
        listenerHub.setInfoWindowClickListener(listener);
    }

    /**
     * Set a listener for the Info Window deselection on the map
     *
     * @param listener used to listen the Info Window deselection on the map
     */
    public void setOnMarkerInfoWindowCloseListener(MPOnInfoWindowClickListener listener) {
        listenerHub.setInfoWindowCloseListener(listener);
    }

    /**
     * Sets the listener called before locations are updated on the map.
     *
     * @param listener the target listener to execute
     */
    public void setOnWillUpdateLocationsOnMap(OnWillUpdateLocationsOnMap listener) {
        // The listener is stored on the process-wide dispatcher, not on this instance.
        PendingLocationCache.getInstance().setWillUpdateListener(listener);
    }

    /**
     * Set a flag specifying whether the default info window will be shown when a POI (point of interest) is clicked.
     *
     * @param enable Show default info window on location select.
     */
    public void showInfoWindowOnClickedLocation(boolean enable) {
        // The info window setting is kept in the same ViewState that holds the viewport padding.
        mapPadding.setEnabled(enable);
    }

    /**
     * @param show Show the user position on the map.
     */
    public void showUserPosition(boolean show) {
        mapState.setTracking(show);
    }

    // The current map state.
    private MapControlState mapState;
    // Holds the viewport padding and the info window setting.
    private ViewState mapPadding;
    // Delegate functions handed to the internal controllers.
    private final SelectionDelegate selectionDelegate = new SelectionDelegate();
    /**
     * These delegates are inner instances tied to this MapControl and created before the
     * constructor body runs.
     */
    private final MapStateDelegate stateDelegate = new MapStateDelegate();
    private final ViewDelegate viewDelegate = new ViewDelegate();

    // Used for letting the internal implementation delegate specific API calls to different domain controllers.
    private final MapControlBridge bridge = new MapControlBridge(this);

    private static void createAsync(MPIMapConfig config, OnMapControlReadyListener listener) {
        // The new instance is not kept here. It registers itself with QuadaRix in the
        // constructor.
        new MapControl(config, listener);
    }

    private void applyInfoWindowAdapter(MPIMapConfig config) {
        setInfoWindowAdapter(config.getInfoWindowAdapter());
    }

    private void applyConfig(MPIMapConfig config) {
        // Map provider.
        MPIMapProvider mapProvider = config.getMapProvider();
        View mapView = config.getMapView();
        initMapProvider(mapProvider, mapView);

        // Show floor selector.
        if (config.getShowFloorSelector() != null) {
            // A null setting in the config keeps the current default; each Boolean is unboxed only
            // after its null check.
            hideFloorSelector(!config.getShowFloorSelector());
        }

        // Fade in tiles
        if (config.getTileFadeInEnabled() != null) {
            // If no overlay manager is set, the fade-in setting is dropped.
            boolean tileFadeInEnabled = config.getTileFadeInEnabled();
            TileOverlayManager overlayManager = this.mapState.getTileOverlayManager();
            if (overlayManager != null) overlayManager.setFadeIn(tileFadeInEnabled);
        }

        // Show info window on location selected
        if (config.getShowInfoWindowOnClickedLocation() != null) {
            showInfoWindowOnClickedLocation(config.getShowInfoWindowOnClickedLocation());
        }

        // Show the user position
        if (config.getShowUserPosition() != null) {
            showUserPosition(config.getShowUserPosition());
        }

        // Set font typeface if is provided
        if (config.getFontTypeface() != null && config.getShowFontHalo() != null ) {
            Typeface fontTypeface = config.getFontTypeface();
            String fontColor = config.getFontColor();
            boolean showFontHalo = config.getShowFontHalo();
            // These are static, so they apply to every MapControl in the process. They are set
            // only when both the typeface and the halo flag are given, and fontColor may be null.
            MPViewModel.sTypeface = fontTypeface;
            MPViewModel.sLabelColor = fontColor;
            MPViewModel.sShowHalo = showFontHalo;
        }

        // Set the font size if > 0
        if (config.getFontTextSize() > 0) {
            // A size of zero or less keeps the current label size.
            MPViewModel.sLabelTextSize = config.getFontTextSize();
        }

        // Set the FloorSelector if specified
        if (config.getFloorSelector() != null) {
            setFloorSelector(config.getFloorSelector());
        }

        // Set the ClusterIconAdapter if specified
        if (config.getClusterIconAdapter() != null) {
            setClusterIconAdapter(config.getClusterIconAdapter());
        }

        // Decide how we're to handle info window
        if (config.getInfoWindowAdapter() != null) {
            // Present
            BackgroundExecutor.postMainLooper(() ->  applyInfoWindowAdapter(config));
        } else {
            // Not present
            IInfoWindowAdapter adapter = new MPDefaultInfoWindow(
                    config.getContext(),
                    (ViewGroup) config.getMapView());

            // Queued after the attach task from initMapProvider. setInfoWindowAdapter does nothing
            // while no provider is set.
            BackgroundExecutor.postMainLooper(() -> setDefaultInfoWindowAdapter(adapter));
        }
    }

    private void attachMapProvider(MPIMapProvider mapProvider, View mapView) {
        // The hub attaches its listeners to the provider before the camera state receives it. The view
        // is attached next, then the view is updated.
        viewDelegate.registerListeners();
        listenerHub.attachToProvider(mapProvider);
        // Hand the map provider to the camera state.
        this.mapState.getCameraState().setProvider(mapProvider);
        filterController.attachView(mapView);
        filterController.updateView();

    }

    private void initMapProvider(MPIMapProvider mapProvider, View mapView) {
        // Create overlay manager layer
        TileOverlayManager overlayManager = new TileOverlayManager(QuadaRix.getAPIKey(), mapProvider);
        this.mapState.setTileOverlayManager(overlayManager);
        // The provider is attached only when neither a provider nor a view is present yet, so it
        // is never attached twice.
        if (this.mapState.getCameraState().getProvider() == null &&
            filterController.getView() == null) {
            BackgroundExecutor.postMainLooper(() -> attachMapProvider(mapProvider, mapView));
        }
    }

    private static void constructIfNoError(MIError miError, MPIMapConfig config, OnMapControlReadyListener listener) {
        // Construct the control if no error is present; else the listener hears why QuadaRix did not load.
        if (miError == null) {
            new MapControl(config, listener);
        } else {
            listener.onMapControlReady(null, miError);
        }
    }

    private void onFloorUpdated(MPBuilding building, int floorIndex) {
        // liveData is non-null here, because this listener is registered only after the subscriber
        // is created.
        liveData.onCameraIdle();
    }

    private final void setDefaultInfoWindowAdapter(IInfoWindowAdapter adapter)
    {
        setInfoWindowAdapter(adapter);
    }

    final void setContextRef(WeakReference<Context> contextReference)
    {
        contextRef = contextReference;
    }

    final MapControlState getMapState() {
        return mapState;
    }

    final MPIMapProvider getMapProvider() {
        return mapState.getCameraState().getProvider();
    }

    final ViewState getMapPadding() {
        return mapPadding;
    }

    final Context getContext()
    {
        // This can return null once the Context is collected or after onDestroy().
        return contextRef.get();
    }

    private void init() {
        // Check error
        if (!DeveloperChecks.requireReady(MapControl::reportUninitialized)) {

            // When developer mode is off, reportUninitialized() does not throw. The listener then
            // gets this instance with error 20 and is cleared, so it fires once.
            if (listenerHub.getMapControlReadyListener() != null) {
                listenerHub.getMapControlReadyListener().onMapControlReady(this,
                        new MIError(MIError.UNKNOWN_ERROR,
                                "MapControl.init() was called before calling QuadaRix.initialize() or after " +
                                        "QuadaRix.onApplicationTerminate() was called"));
                listenerHub.setMapControlReadyListener((OnMapControlReadyListener) null);
            }
            return;
        }

        DeveloperChecks.checkMainThread();

        // For example, state 2 (synchronizing) or 4 (map) is rejected, while 0, 1 and 3 proceed.
        int state = filterController.getState();
        // Only the not initialized, not synchronized and sync failed states allow initialization.
        boolean isIllegalState = state != 0 && state != 1 && state != 3;
        if (isIllegalState) {
            StringBuilder msg = StringBuilders.of(" MapControl.init() was called while in an invalid state: ");
            // The state name is appended only in developer mode; otherwise the message ends at the
            // colon.
            if(MPDebugLog.isDeveloperMode()) {
                String stateStr = "";
                switch (state) {
                    case 0:
                        stateStr = "STATE_NOT_INITIALIZED";
                        break;
                    case 1:
                        stateStr = "STATE_DATA_NOT_SYNCHRONIZED";
                        break;
                    case 2:
                        stateStr = "STATE_DATA_SYNCHRONIZING";
                        break;
                    case 3:
                        stateStr = "STATE_DATA_SYNC_FAILED";
                        break;
                    case 4:
                        stateStr = "STATE_MAP";
                        break;
                    case 5:
                        stateStr = "STATE_NAVIGATION";
                        break;
                    case 6:
                        stateStr = "STATE_SEARCH";
                        break;
                    case 7:
                        stateStr = "STATE_RENDER_ROUTE";
                        break;
                }
                msg.append(stateStr);
            }
            MPDebugLog.LogE("MapControl", msg.toString());
            if (listenerHub.getMapControlReadyListener() != null) {
                MIError error = new MIError(MIError.UNKNOWN_ERROR, "MapControl.init() was called while in an invalid state");
                listenerHub.getMapControlReadyListener().onMapControlReady(this, error);
                listenerHub.setMapControlReadyListener((OnMapControlReadyListener) null);
            }
            return;
        }

        // Register sync listener.
        QuadaRix.getInstance().addSyncListener(filterController.syncListener);
        boolean syncEnabled = QuadaRix.hasSynchronizeContentBeenCalled();
        boolean hasData = QuadaRix.isSynchronizingContent() || QuadaRix.isSynchronizing();
        // With data, the state moves to 2 before syncing, and finishInit(null) follows either way.
        // With sync only, init finishes without starting a sync.
        if (hasData || syncEnabled) {
            // Set the initial state
            if (hasData) {
                filterController.setState(2);

                // Set the correct state corresponding with the state of the QuadaRix data
                QuadaRix.getInstance().setPendingSyncListener(listenerHub.getSyncDataReadyListener());
            }
            // Local data exists, finish initialization
            filterController.finishInit(null);

        } else {
            // No data and no sync: the error is reported if QuadaRix is terminating, the
            // context is gone, or the map state was marked ready. Otherwise the state moves to 2
            // and a sync is forced.
            if (QuadaRix.getInstance().isTerminating() || getContext() == null || mapState.isReady()) {
                viewDelegate.onError(new MIError(MIError.UNKNOWN_ERROR));
            } else {
                filterController.setState(2);
                // Sync data.
                QuadaRix.getInstance().syncWithListener(true, listenerHub.getSyncDataReadyListener());

            }
        }
    }

    private static void reportUninitialized() {
        // This throws only in developer mode. Otherwise it does nothing, and init() reports the
        // error to the listener.
        if (MPDebugLog.isDeveloperMode()) {
            MPDebugLog.LogE("MapControl", "MapControl.init() was called before calling QuadaRix.initialize() or after QuadaRix.onApplicationTerminate() was called");
            throw new QuadaRixException(MPDebugLog.sGeneralTag + "MapControl ERROR: Must be called AFTER calling QuadaRix.initialize()");
        }
    }

    // Accessors used by the bridge and the delegates

    static MapControlState mapStateOf(MapControl mapControl) {
        return mapControl.mapState;
    }

    static ViewState paddingOf(MapControl mapControl) {
        return mapControl.mapPadding;
    }

    static FilterController filterOf(MapControl mapControl) {
        return mapControl.filterController;
    }

    static PositionController positionControllerOf(MapControl mapControl) {
        return mapControl.positionController;
    }

    static LocationSelector selectionOf(MapControl mapControl) {
        return mapControl.selectionController;
    }

    static MapControlListeners listenerHubOf(MapControl mapControl) {
        return mapControl.listenerHub;
    }

    static {
        // The native library is loaded when the class is initialized, before any instance exists.
        NativeLibLoader.loadNativeLibrary();
    }

    final class SelectionDelegate implements SelectionAccess {

        @Override
        public final void deselectLocation()
        {
            selectionOf(MapControl.this).clearLocationSelection();
        }

        @Override
        public final boolean isSelectable(MPLocation location)
        {
            // Buildings and venues are not selectable.
            return location != null &&
                    !location.excluded &&
                    location.getPropertyData() != null &&
                    !location.getPropertyData().type.equals("building") &&
                    !location.getPropertyData().type.equals("venue");
        }

        @Override
        public final void selectLocation(MPLocation location, MPSelectionBehavior behavior)
        {
            selectionOf(MapControl.this).selectLocation(location, behavior);
        }

        @Override
        public final void selectLocationById(String locationUuid, MPSelectionBehavior selectionBehavior)
        {
            LocationSelector selector = selectionOf(MapControl.this);
            // This does nothing until QuadaRix is initialized, and an unknown id passes a null
            // location to the selector.
            if (QuadaRix.isInitialized()) {
                MPLocation location = QuadaRix.getLocationById(locationUuid);
                selector.selectLocation(location, selectionBehavior);
            }
        }

        @Override
        public final FloorSelectorController getFloorSelectorController()
        {
            return selectionOf(MapControl.this).getFloorSelectorController();
        }

        @Override
        public final OnVenueFoundAtCameraTargetListener getVenueFoundListener()
        {
            return selectionOf(MapControl.this).onVenueFoundListener;
        }
    }

    final class MapStateDelegate implements MapStateAccess {

        @Override
        public final void onStateChanged(boolean result) {
            // On success the filter is reset and the map refreshed. The update is scheduled
            // whatever the result.
            if (result) {
                FilterController controller = filterOf(MapControl.this);
                controller.resetFilter();
                controller.refresh();
            }
            positionControllerOf(MapControl.this).scheduleUpdate();
        }

        @Override
        public final void finishInit(final MIError miError) {
            filterOf(MapControl.this).finishInit(miError);
        }

        @Override
        public final MPOnMarkerClickListener getMarkerClickListener(String key) {
            return (MPOnMarkerClickListener) filterOf(MapControl.this).getMarkerClickListeners().get(key);
        }

        @Override
        public final void onCameraEvent(MPCameraEvent cameraState)
        {
            filterOf(MapControl.this).onCameraEvent(cameraState);
        }

        @Override
        public final boolean isFilterActive()
        {
            return filterOf(MapControl.this).isFilterActive();
        }

        @Override
        public final void setVenueFoundListener(OnVenueFoundAtCameraTargetListener listener) {
            filterOf(MapControl.this).setVenueFoundListener(listener);
        }

        @Override
        public final List<MPLocation> getLocations() {
            return filterOf(MapControl.this).locations;
        }

        @Override
        public final ArrayList<MPLocation> getLocationList() {
            // This returns the same list object as getLocations(), not a copy.
            return filterOf(MapControl.this).locations;
        }

        @Override
        public final MPCameraPosition getCameraPosition() {
            return ((MapControlBridge) filterOf(MapControl.this).bridge).getMapState().getCameraState().getProvider().getCameraOperator().getCameraPosition();
        }

        @Override
        public final View getMapView() {
            return filterOf(MapControl.this).getView();
        }

        @Override
        public final boolean hasData() {
            return filterOf(MapControl.this).hasData();
        }

        @Override
        public final void resetFilter()
        {
            filterOf(MapControl.this).resetFilter();
        }

        @Override
        public final void refreshMap()
        {
            filterOf(MapControl.this).refresh();
        }
    }

    final class ViewDelegate implements MapControlDelegate {
        @Override
        public final OnFloorSelectedListener getFloorSelectedListener() {
            return listenerHubOf(MapControl.this).getFloorSelectedListener();
        }

        @Override
        public final void onError(final MIError miError) {
            // When QuadaRix is not ready, reporting waits for it. The original error is
            // delivered and the readiness error is ignored.
            if (QuadaRix.isReady()) {
                listenerHubOf(MapControl.this).onMapControlError(miError);
            } else {
                // Report the error once QuadaRix is ready.
                QuadaRix.addOnQuadaRixReadyListener(
                        (MIError readyError) -> onErrorResolved(readyError, miError));
            }
        }

        private void onErrorResolved(final MIError readyError, final MIError error) {
            listenerHubOf(MapControl.this).onMapControlError(error);
        }

        /**
         * Unlike MapControl.addOnCameraEventListener, this adds without checking for duplicates.
         */
        @Override
        public final void addCameraEventListener(MPCameraEventListener listener) {
            ((ArrayList) listenerHubOf(MapControl.this).getCameraEventListeners()).add(listener);
        }

        @Override
        public final void setOnWillUpdateLocationsOnMap(OnWillUpdateLocationsOnMap listener) {
            PendingLocationCache.getInstance().setWillUpdateListener(listener);
        }

        @Override
        public final OnLocationSelectedListener getLocationSelectedListener() {
            return listenerHubOf(MapControl.this).getLocationSelectedListener();
        }

        @Override
        public final void registerListeners() {
            listenerHubOf(MapControl.this).registerProviderListeners();
        }
    }
}
