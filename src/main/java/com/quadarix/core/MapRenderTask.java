package com.quadarix.core;

import com.quadarix.core.models.MPIMapProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Runnable class for creating ViewModels.
 *
 * Gets the locations in the user's viewport on the current floor, turns them
 * into view models and hands them to the map provider.
 */
final class MapRenderTask implements Runnable {
    private final MPMapRendererConfig rendererConfig;
    MPDisplayRule outlineRule;
    private final MapControlAccess mapControl;
    private final RenderState renderState;
    private WeakReference<DisplayRuleRegistry> registryRef;
    private final MPReadyListener readyListener;

    /**
     * Constructor for MapRenderTask instance
     */
    MapRenderTask(final MPMapRendererConfig rendererConfig, final RenderState renderState, final MPReadyListener readyListener, final MapControlAccess mapControl, final WeakReference<DisplayRuleRegistry> registryRef) {
        this.rendererConfig = rendererConfig;
        this.renderState = renderState;
        this.readyListener = readyListener;
        this.mapControl = mapControl;
        this.registryRef = registryRef;

        // Cache the building outline rule
        if (registryRef.get() != null) {
            // Cached once; if the registry was already gone, no building outline is ever drawn by
            // this task.
            this.outlineRule = registryRef.get().getSolutionRule(MPSolutionDisplayRule.BUILDING_OUTLINE);
        }

    }

    /**
     * Main run method of the MapRenderTask
     */
    @Override
    public final void run() {
        // If the SDK is terminating or not initialized, the task returns without notifying
        // readyListener.
        if (!QuadaRix.getInstance().isTerminating() && QuadaRix.isInitialized()) {
            //get relevant information from the MapRendererConfig
            final MPIProjection projection = rendererConfig.getProjection();
            final float zoom = projection.getZoom();
            final float maxZoom = projection.getMaxZoom();
            // The cast truncates toward zero. For example 18.7 − 17 gives 1, and 15.2 − 17 gives
            // −1, so the offset can be negative.
            final int z_offset = (int) (projection.getZoom() - projection.getNativeZoom());
            final MPMapExtend visibleRegion = new MPMapExtend(projection.getVisibleRegion().latLngBounds);
            final int currentFloor = ((MapControlBridge)this.mapControl).getMapState().getFloor();

            //get a geometry store from QuadaRix and the LocationStore
            final GeometryIndex geometryStore = QuadaRix.getInstance().getGeometryIndex();
            final LocationRepository locationStore = QuadaRix.getInstance().getLocationService();
            // The task returns here without notifying readyListener.
            if(locationStore == null || geometryStore == null){
                return;
            }

            //if no locationIds is set on the current map, then get ALL geometry on the floor.
            //else get the selected locations
            final List<MPLocation> locationList;
            // An empty filter means no filtering; every location on the floor in view is used.
            if(((MapControlBridge)this.mapControl).getLocations().isEmpty()) {
                locationList = locationStore.getLocationsOnFloor(visibleRegion, currentFloor);
            } else {
                final List<MPLocation> selectedLocations = ((MapControlBridge)this.mapControl).getLocations();

                //get all geometry on the floor
                locationList = locationStore.getLocationsOnFloor(visibleRegion, currentFloor);

                //filter out all locations not being in the selected locations
                ArrayList<MPLocation> removeLocations = new ArrayList<MPLocation>(locationList.size());
                for(MPLocation location: locationList) {
                    if(!selectedLocations.contains(location)) {
                        removeLocations.add(location);
                    }
                }
                locationList.removeAll(removeLocations);
            }

            // Are there any results to dispatch?
            if (!locationList.isEmpty()) {
                // Dispatch happens before the displayability and cluster filtering, so hidden
                // locations are dispatched too.
                final var cache = PendingLocationCache.getInstance();
                cache.dispatchCachedLocations(locationList);
            }

            // Rebuilt on every run, only from locations that reach the rule lookup below.
            renderState.renderedLocations.clear();
            final ArrayList<MPViewModel> viewModelList = new ArrayList<>();
            // Render-all debug mode skips displayability and clustering, and draws every location
            // regardless of rule visibility.
            if(!MPDebugLog.isRenderAll()){
                ArrayList<MPLocation> removeGeometry = new ArrayList<>();
                for(MPLocation location : locationList){
                    // Make sure all cluster flags are cleared
                    location.isClustered = false;
                    if(!location.isDisplayable()){
                        removeGeometry.add(location);
                    }
                }

                locationList.removeAll(removeGeometry);

                // At or above max zoom no clustering happens, and every location is drawn
                // individually.
                if(rendererConfig.isClusteringEnabled() && zoom < maxZoom){
                    final var clusterManager = new ClusterManager(((MapControlBridge)this.mapControl).getMapState(), renderState.clusterIconAdapter, rendererConfig.getProjection());
                    viewModelList.addAll(clusterManager.clusterLocations(locationList));
                }

                // Locations the cluster manager marked as clustered are drawn by their cluster
                // view model, so they are removed here.
                removeGeometry.clear();
                for(MPLocation location : locationList){
                    if(location.isClustered == true){
                        removeGeometry.add(location);
                    }
                }
                locationList.removeAll(removeGeometry);
            }

            for(MPLocation location : locationList){
                MPDisplayRule rule;
                // If the registry is collected, every location is skipped, but the outline and
                // provider steps still run.
                if (registryRef.get() == null) {
                    continue;
                }

                renderState.renderedLocations.add(location);
                rule = registryRef.get().findLocationRule(location);

                // Should all geometry be created or only geometry for rules with isVisible == true?
                if(MPDebugLog.isRenderAll()){
                    viewModelList.add(new MPLocationViewModel(location, rule, projection.getZoom(), z_offset, geometryStore.getGeometries(location.getLocationId())));
                } else {
                    // Reference comparison: the selected location is always drawn when it has a
                    // rule, bypassing visibility and zoom checks.
                    if (rule != null && location == ((MapControlBridge)this.mapControl).getMapState().getLocation()) {
                        viewModelList.add(new MPLocationViewModel(location, rule, projection.getZoom(), z_offset, true, geometryStore.getGeometries(location.getLocationId())));
                    } else if (rule != null) {
                        boolean visible = rule.isVisible();

                        // Check the main category first, then all other categories
                        float _zoom = projection.getZoom();
                        // A negative offset is clamped only for these visibility checks; view
                        // models still get the raw z_offset.
                        final int _z_offset = Math.max(0, z_offset);

                        if (visible) {
                            boolean modelsExists = rule.isVisibleAtZoom(_zoom, _z_offset);
                            if (!modelsExists) {
                                // Check for geometry in all other categories
                                modelsExists =
                                        rule.isPolygonVisibleAtZoom(_zoom, _z_offset) ||
                                        rule.isExtrusionVisibleAtZoom(_zoom, _z_offset) ||
                                        rule.isModel2DVisibleAtZoom(_zoom, _z_offset) ||
                                        rule.isWallVisibleAtZoom(_zoom, _z_offset);
                            }
                            // A rule marked visible still draws nothing unless at least one layer
                            // is visible at this zoom.
                            visible = modelsExists;
                        }

                        if (visible) {
                            viewModelList.add(new MPLocationViewModel(location, rule, projection.getZoom(), z_offset, false, geometryStore.getGeometries(location.getLocationId())));
                        }
                    }
                }

            }
            //Generate ViewModel for the building outline
            if(((MapControlBridge)this.mapControl).getMapState().getBuilding() != null && ((MapControlBridge)this.mapControl).getMapState().getBuilding().geometry != null){
                MPFloor floor = ((MapControlBridge)this.mapControl).getMapState().getBuilding().getFloorByIndex(((MapControlBridge)this.mapControl).getMapState().getFloor());
                MPLocation buildingLocation = QuadaRix.getLocationById(((MapControlBridge)this.mapControl).getMapState().getBuilding().getId());
                // An outline needs building geometry, the building's location, a floor at the
                // current index and the cached outline rule.
                if(floor != null && buildingLocation != null && outlineRule != null){
                    viewModelList.add(new FloorBuildingOutlineViewModel(buildingLocation, outlineRule, zoom, z_offset, floor));
                }
            }

            //Sends all the generated ViewModels to the MapProvider
            MPIMapProvider mapProvider = ((MapControlBridge)this.mapControl).getMapProvider();
            if (mapProvider != null) {
                // Check again - state might have changed in the meantime
                if (QuadaRix.getInstance().isTerminating() || !QuadaRix.isInitialized()) {
                    return;
                }
                mapProvider.setViewModels(viewModelList, rendererConfig);
            }
        } else {
            return;
        }

        // This is reached even when there is no map provider; only the early returns skip it.
        readyListener.onResult();
    }
}
