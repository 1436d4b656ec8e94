/*
 * Routes the map provider's click, marker, ground-overlay, info-window and camera events, plus
 * QuadaRix position updates, to the listeners set on the MapControl, which it keeps in fields.
 * registerProviderListeners builds the internal router lambdas and attachToProvider installs them
 * on a provider; clear() nulls them and the user listeners again. Marker and ground-overlay clicks
 * go to selectionController directly. Map clicks run a MapClickTask off the main thread, whose
 * location result is posted back to the main looper and into selectLocation. Floor selections go
 * from floorSelectedRouter through floorSelectedListener into notifyFloorChanged. State is read
 * from and written to the MapControlState that mapControlHost returns.
 */
package com.quadarix.core;

import android.graphics.Point;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.IOnMapClickListener;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPIMarker;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPOnGroundoverlayClickListener;
import com.quadarix.core.models.MPOnInfoWindowClickListener;
import com.quadarix.core.models.MPOnMarkerClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the MapControl listeners in one place and routes the map provider events to them
 */
final class MapControlListeners {
    /**
     * selectionController does the actual location selection and clearing.
     */
    private final SelectionAccess selectionController;
    /**
     * Receives state changes, filtered camera events and init completion, and supplies the
     * location list and the marker listeners for the START_MARKER and END_MARKER ids.
     */
    private MapStateAccess mapStateDelegate;
    private MapControlAccess mapControlHost;
    /**
     * getCameraEventListeners returns this field itself, so callers add to and remove from this
     * list directly; dispatchCameraEvent reads it for every event.
     */
    private final ArrayList<MPCameraEventListener> cameraEventListeners;
    private MPCameraEventListener cameraEventListener;
    private OnMapControlReadyListener mapControlReadyListener;
    private MPOnMapClickListener mapClickListener;
    /**
     * The internal* and *Router fields are what attachToProvider hands to the provider; they
     * forward to the user-facing fields next to them, such as mapClickListener and
     * markerClickListener.
     */
    private IOnMapClickListener internalMapClickListener;
    private MPOnMarkerClickListener markerClickListener;
    private MPOnMarkerClickListener internalMarkerClickListener;
    private MPOnGroundoverlayClickListener internalGroundoverlayClickListener;
    private MPOnInfoWindowClickListener infoWindowClickListener;
    private MPOnInfoWindowClickListener infoWindowClickRouter;
    private OnBuildingFoundAtCameraTargetListener buildingFoundListener;
    private OnVenueFoundAtCameraTargetListener venueFoundListener;
    private OnLocationSelectedListener locationSelectedListener;
    private OnLocationClusterClickListener clusterClickListener;
    /**
     * Uses the click listener type but is called when an info window closes, through
     * infoWindowCloseRouter.
     */
    private MPOnInfoWindowClickListener infoWindowCloseListener;
    private MPOnInfoWindowClickListener infoWindowCloseRouter;
    /**
     * Sync errors are only reported through mapStateDelegate; nothing else happens here.
     */
    private final OnSyncDataReadyListener syncDataReadyListener = error -> onSyncDataReady(error);
    /**
     * Each entry is called by notifyFloorChanged with the current building and the new floor
     * index; addFloorUpdateListener skips entries already in the list.
     */
    private ArrayList<OnFloorUpdateListener> floorUpdateListeners;
    /**
     * Defaults to notifyFloorChanged; after clear() it is null and onFloorSelected stops
     * forwarding floor selections.
     */
    private OnFloorSelectedListener floorSelectedListener = floorIndex -> notifyFloorChanged(floorIndex);
    // Listen to PositionProvider updates
    private OnPositionUpdateListener positionUpdateListener = new OnPositionUpdateListener() {
        @Override
        public void onPositioningStarted(MPPositionProvider provider) {

        }

        @Override
        public void onPositionFailed(MPPositionProvider provider) {

        }

        @Override
        public void onPositionUpdate(MPPositionResultInterface result) {
            // Every position result is stored on the current map state; the started and failed
            // callbacks do nothing.
            MapControlState mapState = mapControlHost.getMapState();
            mapState.setPositionResult(result);
        }
    };
    /**
     * Converts the selected MPFloor to its floor index before it reaches floorSelectedListener.
     */
    private final FloorSelectionListener floorSelectedRouter = floor -> onFloorSelected(floor);

    public MapControlListeners(MapControlAccess mapControlHost, MapStateAccess mapStateDelegate, SelectionAccess selectionController) {
        this.selectionController = selectionController;
        this.mapStateDelegate = mapStateDelegate;
        this.mapControlHost = mapControlHost;
        cameraEventListeners = new ArrayList<>();
        floorUpdateListeners = new ArrayList<>();
        // Registered at construction, so position results reach the map state before any provider
        // listeners exist.
        QuadaRix.getInstance().addPositionListener(positionUpdateListener);
    }

    // Routers forward their arguments to the listeners set on the MapControl

    private void onFloorSelected(MPFloor floor) {
        if ( floorSelectedListener != null ) {
            floorSelectedListener.onFloorSelected(floor.getFloorIndex());
        }
    }

    /**
     * Order: the tile overlay gets the new floor first, then the floor update listeners, then
     * mapStateDelegate is told whether the floor actually differs from the previous one.
     */
    private void notifyFloorChanged(int floorIndex) {
        // Set floorIndex
        final TileOverlayManager overlayManager = mapControlHost.getMapState().getTileOverlayManager();
        // The tile overlay manager can be null, in which case only the listeners and
        // mapStateDelegate hear of the floor.
        if ( overlayManager != null ) {
            overlayManager.setFloorIndex(floorIndex);
        }
        MapControlState mapState = mapControlHost.getMapState();
        for (OnFloorUpdateListener listener : floorUpdateListeners) {
            listener.onFloorUpdate(mapState.getBuilding(), floorIndex);
        }
        if (mapState == null) {
            return;
        }
        // Example: previous floor 1 and floorIndex 2 gives true; previous floor 2 and floorIndex 2
        // gives false, and mapStateDelegate is still called with it.
        boolean isFloorChange = mapState.getPreviousFloor() != floorIndex;
        mapStateDelegate.onStateChanged(isFloorChange);
    }

    /**
     * Must run before attachToProvider. Until then, and again after clear(), these fields are null
     * and attachToProvider would install null listeners. The position updates of QuadaRix's
     * position provider are listened to from here on; clear() stops that.
     */
    final void registerProviderListeners() {
        QuadaRix.getInstance().addPositionListener(positionUpdateListener);
        internalMapClickListener = (MPLatLng latLng) -> {
            handleMapClick(latLng);
        };
        internalGroundoverlayClickListener = id -> {
            selectLocationById(id);
        };
        // The boolean from selectLocation(MPIMarker) goes back to the provider unchanged.
        internalMarkerClickListener = (MPIMarker marker) -> {
            return selectLocation(marker);
        };
        infoWindowClickRouter = (MPIMarker marker) -> {
            dispatchInfoWindowClick(marker);
        };
        infoWindowCloseRouter = marker -> {
            handleInfoWindowClose(marker);
        };
        cameraEventListener = event -> dispatchCameraEvent(event);
    }

    /**
     * Called from the MapClickTask callback; the selection is moved onto the main looper and this
     * returns false at once, before the location is selected.
     */
    private boolean postLocationClick(MPLocation location) {

        BackgroundExecutor.postMainLooper(() -> handleLocationClick(location));
        return  false;
    }

    private void onCameraMoveFinished(MPCameraEvent events) {
        // Only the FINISHED event of the cluster animation reports a state change; other events of
        // that animation are ignored here.
        if ( events == MPCameraEvent.FINISHED ) {
            mapStateDelegate.onStateChanged(true);
        }
    }

    /**
     * Checks in order: the START_MARKER and END_MARKER listeners from mapStateDelegate, the
     * "-<MIBD>-" id, cluster markers, the user marker listener, then selecting the matching
     * location.
     */
    private boolean selectLocation(MPIMarker marker) {
        String id = marker.getId();
        if (id != null) {
            switch (id) {
                case "START_MARKER":
                case "END_MARKER":
                    // Uses the listener mapStateDelegate holds for this id. If none is registered, the
                    // marker falls through to the regular handling below.
                    MPOnMarkerClickListener listener = mapStateDelegate.getMarkerClickListener(id);
                    if (listener != null) {
                        listener.onMarkerClick(marker);
                        return true;
                    }
                    break;
                // Consumed without logging or selecting anything.
                case "-<MIBD>-":
                    return true;
                default:
            }
        }
        // Looked up before the branches, because both the log parameter of the user-listener
        // branch and the final fallback need it.
        MPLocation loc = QuadaRix.getLocationById(id);

        // Cluster markers are recognised by an id that contains the ClusterGroup class name; if no
        // group is found for the id, handling falls through to the location path below.
        if (id != null && id.contains(ClusterGroup.class.getSimpleName())) {
            ClusterGroup group = mapControlHost.getMapState().getClusterGroup(id);
            if ( group != null ) {
                // A cluster listener returning true stops the camera zoom; with no listener, or
                // one returning false, the camera zooms to fit the cluster.
                if ( clusterClickListener == null || !clusterClickListener.onLocationClusterClick(group.getCenter(), group.getLocations()) ) {
                    DisplayHelper utils = new DisplayHelper(mapControlHost.getMapControl().getContext());
                    Point size = utils.getScreenSize();
                    // Padding is 10% of the smaller screen side; for a 1080 by 1920 screen this is
                    // min(108, 192) = 108 pixels.
                    int padding = (int) Math.min(size.x * 0.1, size.y * 0.1);
                    if (mapControlHost.getMapControl().getMapProvider() != null) {
                        // The provider is only checked at click time; animateToCluster reads it
                        // again on the main looper.
                        BackgroundExecutor.postMainLooper(() -> animateToCluster(group, padding));
                    }
                }
                // The click counts as handled even when the zoom was skipped.
                return true;
            }
        } else if ( markerClickListener != null && markerClickListener.onMarkerClick(marker) ) {
            // The user listener consumed the marker, so the click is logged with the location type
            // when the id matches a location, and nothing gets selected.
            LogEventBuilder builder = LogEventBuilder
                    .create(LogDomain.MAP, Event.MAP_CLICKED);
            if (loc != null) {
                builder = builder.putParameter("location_type", loc.getType());
            }
            LogManager.getInstance().addEntry(builder);
            return true;
        }

        // A known location is selected through the selection rules in selectLocation(MPLocation);
        // otherwise the user marker listener decides the result.
        if ( loc != null ) {
            return selectLocation(loc);
        } else if ( markerClickListener != null ) {
            return markerClickListener.onMarkerClick(marker);
        }

        return false;
    }

    /**
     * Installed as the provider's info-window close listener; it forwards to
     * infoWindowCloseListener, not infoWindowClickListener.
     */
    private void handleInfoWindowClose(MPIMarker marker) {
        if (infoWindowCloseListener != null) {
            infoWindowCloseListener.onInfoWindowClick(marker);
        }
    }

    // Listeners getters

    final OnMapControlReadyListener getMapControlReadyListener() {
        return mapControlReadyListener;
    }

    final OnBuildingFoundAtCameraTargetListener getBuildingFoundListener() {
        return buildingFoundListener;
    }

    final List<MPCameraEventListener> getCameraEventListeners() {
        return cameraEventListeners;
    }

    final OnFloorSelectedListener getFloorSelectedListener() {
        return floorSelectedListener;
    }

    final OnLocationSelectedListener getLocationSelectedListener() {
        return locationSelectedListener;
    }

    final OnVenueFoundAtCameraTargetListener getVenueFoundListener() {
        return venueFoundListener;
    }

    // Setters

    final void removeFloorUpdateListener(OnFloorUpdateListener floorUpdateListener) {
        floorUpdateListeners.remove(floorUpdateListener);
    }

    final void setInfoWindowCloseListener(MPOnInfoWindowClickListener listener) {
        this.infoWindowCloseListener = listener;
    }

    /**
     * Replaces the provider's map, marker, ground-overlay, info-window click, info-window close
     * and camera listeners with this object's routers.
     */
    final void attachToProvider(MPIMapProvider mapProvider) {
        mapProvider.setOnMapClickListener(internalMapClickListener);
        mapProvider.setOnMarkerClickListener(internalMarkerClickListener);
        mapProvider.setOnGroundoverlayClickListener(internalGroundoverlayClickListener);
        mapProvider.setOnInfoWindowClickListener(infoWindowClickRouter);
        mapProvider.setOnInfoWindowCloseListener(infoWindowCloseRouter);
        mapProvider.setOnCameraEventListener(cameraEventListener);
    }

    /**
     * One-shot: the listener is cleared after its first call, so later errors are not reported to
     * it again.
     */
    private void onMapControlReady(MIError error) {
        if (mapControlReadyListener != null) {
            mapControlReadyListener.onMapControlReady(mapControlHost.getMapControl(), error);
            mapControlReadyListener = null;
        }
    }


    final FloorSelectionListener getFloorSelectedRouter() {
        return floorSelectedRouter;
    }


    /**
     * Logging and clearing the selection happen even for a null position. The camera state
     * sees the click before the provider check.
     */
    private void handleMapClick(MPLatLng latLng) {
        // Every map click is logged and deselects the current location before any position checks.
        LogManager.getInstance().addEntry(LogEventBuilder.create(LogDomain.MAP, Event.MAP_CLICKED));
        selectionController.deselectLocation();
        if ( latLng == null ) {
            return;
        }
        final MapControlState mapState = mapControlHost.getMapState();
        // The camera center is set to the clicked point, and the task below reads the center back
        // from the camera state.
        mapState.getCameraState().setCenter(latLng);
        if (mapState.getCameraState().getProvider() == null) {
            return;
        }

        MapControlListeners listeners = this;
        // Takes a snapshot of the center, projection, current floor, location list and user map
        // click listener; its location callback goes to postLocationClick.
        MapClickTask clickTask = new MapClickTask(
                mapState.getCameraState().getCenter(),
                mapState.getCameraState().getProvider().getCameraOperator().getProjection(),
                location -> listeners.postLocationClick(location),
                mapControlHost.getMapControl().getContext(),
                mapState.getFloor(),
                this.mapStateDelegate.getLocationList(),
                mapClickListener);
        // Runs off the main thread; any resulting selection comes back through postLocationClick
        // on the main looper.
        BackgroundExecutor.postLocation(clickTask);
    }

    private void handleLocationClick(MPLocation location) {
        selectLocation(location);
    }

    final boolean selectLocation(MPLocation location) {

        // isSelectable is asked before the null check; if it accepts a null location, nothing is
        // selected and true is still returned.
        boolean ok = selectionController.isSelectable( location );
        if (!ok) {
            return false;
        }

        if (location != null) {
            LogEventBuilder builder = LogEventBuilder
                    .create(LogDomain.MAP, Event.MAP_CLICKED)
                    .putParameter("location_type", location.getType());
            LogManager.getInstance().addEntry(builder);

            // The info window is shown only for locations that are not clusters and only while the
            // host's padding is enabled.
            boolean isWindowEnabled = !location.isCluster() && this.mapControlHost.getPadding().isEnabled();

            // Clicked locations move the camera without animation and without zoom-to-fit, and may
            // switch the floor.
            MPSelectionBehavior behavior = new MPSelectionBehavior.Builder()
                    .setMoveCamera(true)
                    .setShowInfoWindow(isWindowEnabled)
                    .setAnimationDuration(0)
                    .setZoomToFit(false)
                    .setAllowFloorChange(true)
                    .build();
            selectionController.selectLocation( location , behavior );
        }
        return true;
    }

    private void selectLocationById(String id) {
        // Ground-overlay clicks select by id with the default behaviour, without the logging that
        // marker clicks get.
        selectionController.selectLocationById(id, MPSelectionBehavior.DEFAULT);
    }
    // Animate the camera to fit the cluster, when clicked
    private void animateToCluster(ClusterGroup group, int padding) {
        // Fits the camera to the cluster bounds with the screen-derived padding;
        // onCameraMoveFinished reports the state change when the move ends.
        this.mapControlHost.getMapControl().getMapProvider().getCameraOperator().animateCamera(
                group.getBounds(),
                1000,
                padding,
                events -> onCameraMoveFinished(events));
    }

    final void onMapControlError(MIError error) {
        // Nothing is posted when no ready listener is waiting or the MapControl has no context;
        // otherwise the error is delivered on the main looper.
        if ((mapControlReadyListener != null) && (mapControlHost.getMapControl().getContext() != null)) {
            BackgroundExecutor.postMainLooper(() -> onMapControlReady(error));
        }
    }

    private void onSyncDataReady(MIError error) {
        // The sync error, possibly null, is passed on unchanged for mapStateDelegate to finish
        // initialisation.
        mapStateDelegate.finishInit(error);
    }


    private void dispatchInfoWindowClick(MPIMarker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }


    private void dispatchCameraEvent(MPCameraEvent event) {
        // Only the listed events reach mapStateDelegate. Every event, listed or not, still reaches the
        // registered listeners, and null entries are skipped.
        switch (event) {
            case IDLE:
            case MOVE_STARTED_API_ANIMATION:
            case MOVE_STARTED_DEVELOPER_ANIMATION:
            case MOVE_STARTED_GESTURE:
            case ON_MOVE:
            case MOVE_CANCELLED:
                mapStateDelegate.onCameraEvent(event);
                break;
            default:
        }
        // The list is read while dispatching, so listeners that add or remove entries during
        // onCameraEvent change the list being iterated.
        for (MPCameraEventListener listener : this.cameraEventListeners) {
            if (listener != null) {
                listener.onCameraEvent(event);
            }
        }
    }

    // Setters

    final void setLocationSelectedListener(OnLocationSelectedListener listener) {
        this.locationSelectedListener = listener;
    }

    final void setVenueFoundListener(OnVenueFoundAtCameraTargetListener venueFoundListener) {
        this.venueFoundListener = venueFoundListener;
    }

    final void setBuildingFoundListener(OnBuildingFoundAtCameraTargetListener buildingFoundListener) {
        this.buildingFoundListener = buildingFoundListener;
    }

    final OnSyncDataReadyListener getSyncDataReadyListener() {
        return syncDataReadyListener;
    }

    final void addFloorUpdateListener(OnFloorUpdateListener floorUpdateListener) {
        if (!floorUpdateListeners.contains(floorUpdateListener)) {
            floorUpdateListeners.add(floorUpdateListener);
        }
    }

    final void setClusterClickListener(OnLocationClusterClickListener listener) {
        this.clusterClickListener = listener;
    }

    final void setMapClickListener(MPOnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    final void setMarkerClickListener(MPOnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    final void setInfoWindowClickListener(MPOnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    final void setMapControlReadyListener(OnMapControlReadyListener listener) {
        this.mapControlReadyListener = listener;
    }


    /**
     * After this, registerProviderListeners must run again before attachToProvider. Provider
     * listeners are detached only when the camera state still has a provider.
     */
    final void clear() {
        MapControlState mapState = mapControlHost.getMapState();

        // With no provider on the camera state, the previously attached provider keeps its
        // routers, which still forward into this object.
        if (mapState.getCameraState().getProvider() != null) {
            MPIMapProvider mapProvider = mapState.getCameraState().getProvider();
            mapProvider.setOnMapClickListener(null);
            mapProvider.setOnMarkerClickListener(null);
            mapProvider.setOnInfoWindowClickListener(null);
            mapProvider.setOnInfoWindowCloseListener(null);
            mapProvider.setOnCameraEventListener(null);
        }
        // User listeners are cleared so that nothing reaches MapControl callers after clear();
        // venueFoundListener and the camera and floor update lists are left as they are.
        mapControlReadyListener = null;
        floorSelectedListener = null;
        mapClickListener = null;
        markerClickListener = null;
        infoWindowClickListener = null;
        infoWindowCloseListener = null;
        buildingFoundListener = null;

        internalMapClickListener = null;
        internalMarkerClickListener = null;
        internalGroundoverlayClickListener = null;
        infoWindowClickRouter = null;
        infoWindowCloseRouter = null;
        cameraEventListener = null;
        clusterClickListener = null;
        locationSelectedListener = null;
        // Stops position results from reaching the map state; positionUpdateListener is null from
        // here on.
        QuadaRix.getInstance().removePositionListener(positionUpdateListener);
        positionUpdateListener = null;
    }
}
