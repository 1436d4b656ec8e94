/*
 * Keeps one MapControl's venue, building, current and previous floor, highlighted location,
 * location list, cluster groups, position and lifecycle flags, and calls back into that MapControl
 * when some of them change. setVenue and setBuilding may select a default floor and notify the
 * found-at-camera-target listeners. setTracking and setPositionResult reach the position
 * controller, the latter on the main looper. Setting the tile overlay manager before the first
 * setVenue lets the overlay receive that venue, because a manager set later is not given the venue
 * already stored. No method here is synchronized.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class holds state that is specific to the MapControl class.
 */
final class MapControlState {

    /**
     * Keyed by ClusterGroup.getId(). getClusterGroup looks up this same map.
     */
    private final HashMap<String, ClusterGroup> clusterGroupsById;
    /**
     * The owning map, used for floor selection, the listener hub, the selection and position
     * controllers, and the context check.
     */
    private final MapControl mapControl;

    private MPVenue venue;
    private MPBuilding building;
    private final ArrayList<MPLocation> locations;
    /**
     * Holds the floor from before the last setFloor; right after the first setFloor(3) it still
     * reads Integer.MAX_VALUE.
     */
    private int previousFloor;
    /**
     * Integer.MAX_VALUE means no floor has been chosen yet. setVenue and setBuilding then select a
     * default floor.
     */
    private int currentFloor;
    private TileOverlayManager tileOverlayManager;
    private MPPositionResultInterface positionResult;
    private MPLocation location;
    /**
     * ready and finished only go from false to true here; no method resets them.
     */
    private boolean ready;
    private final CameraState cameraState;
    private boolean finished;
    private boolean trackingEnabled;

    void clearClusterGroups() {
        clusterGroupsById.clear();
    }

    MPBuilding getBuilding() {
        return building;
    }

    void addClusterGroup(ClusterGroup clusterGroup) {
        // A group whose id is already present replaces the earlier one.
        clusterGroupsById.put(clusterGroup.getId(), clusterGroup);
    }

    void setPositionResult(MPPositionResultInterface data) {
        positionResult = data;
        updatePosition(data);
    }

    ClusterGroup getClusterGroup(String id) {
        return clusterGroupsById.get(id);
    }

    void setTileOverlayManager(TileOverlayManager overlayManager) {
        tileOverlayManager = overlayManager;
    }

    void setFloor(int floor) {
        // Must run before the assignment, or the previous floor would be lost.
        previousFloor = currentFloor;
        currentFloor = floor;
    }

    boolean isReady() {
        return ready;
    }

    /**
     * Highlights the new location and un-highlights the one it replaces or clears.
     */
    void setLocation(MPLocation loc) {
        if(loc != null) {
            // Re-selecting the highlighted location unhighlights and then rehighlights the same
            // object, so it ends highlighted.
            if(location != null) {
                location.setHighlighted(false);
            }
            location = loc;
            location.setHighlighted(true);
        }
        else {
            if(location != null) {
                location.setHighlighted(false);
            }
            location = null;
        }
    }

    void setVenue(final MPVenue v) {
        // A null venue maps to "", so the change check below works with nulls. Going from null to
        // null fires nothing. Going from a venue to null notifies with null.
        String newVenueId = (v != null) ? v.getId() : "";
        String previousVenueId = (venue != null) ? venue.getId() : "";

        // A null venue is not forwarded to the tile overlay manager. The tile overlay gets the venue
        // first, so the default floor selected below shows the venue's tiles.
        if(tileOverlayManager != null && v != null) {
            tileOverlayManager.setVenue(v);
        }

        // The default floor is selected only while no floor has been chosen, and before the venue
        // is stored.
        if(currentFloor == Integer.MAX_VALUE && v != null) {
            mapControl.selectFloor(v.getDefaultFloor());
        }

        venue = v;

        // Changes are judged by id, so a new object with the same id replaces the stored venue
        // without notifying anyone.
        if(!newVenueId.equals(previousVenueId)) {
            // Notify public listener
            final OnVenueFoundAtCameraTargetListener listener = mapControl.getListenerHub().getVenueFoundListener();
            if (null != listener) {
                listener.onVenueFoundAtCameraTargetListener(venue);
            }
        }

    }

    void setBuilding(MPBuilding b) {
        String newBuildingId = (b != null) ? b.getId() : "";
        String previousBuildingId = (building != null) ? building.getId() : "";

        // Same rule as setVenue: a building's default floor applies only while no floor has been
        // chosen.
        if(b != null && currentFloor == Integer.MAX_VALUE) {
            mapControl.selectFloor(b.getDefaultFloorIndex());
        }
        building = b;

        // As in setVenue, a building with the same id is stored without notifying.
        if(!newBuildingId.equals(previousBuildingId)) {
            // Notify public listener
            final OnBuildingFoundAtCameraTargetListener listener = mapControl.getListenerHub().getBuildingFoundListener();
            if (null != listener) {
                listener.onBuildingFoundAtCameraTargetListener(building);
            }
        }
    }

    void setTracking(boolean tracking) {
        trackingEnabled = tracking;
        // The position controller is asked for an update on every call, even when the flag keeps
        // its value.
        mapControl.getPositionController().scheduleUpdate();
    }


    private void applyPosition(MPPositionResultInterface position) {
        // Stays MAX_VALUE only when there is no floor, and then 0 is passed instead; a null
        // position also gives 0 and forwards null to the position controller.
        int floor = Integer.MAX_VALUE;
        boolean hasFloor = false;
        if(position != null) {
            hasFloor = position.hasFloor();

            if(hasFloor) {
                floor = position.getFloorIndex();
            }
        }

        // A position without a floor is reported as floor 0.
        mapControl.getSelectionController().getFloorSelectorController().updateUserFloor(hasFloor ? floor: 0);
        mapControl.getPositionController().updatePosition(position);
    }

    void updatePosition(final MPPositionResultInterface position) {
        // With no context, nothing is applied. setPositionResult still stores the result.
        if(mapControl.getContext() == null) return;

        if(cameraState.getProvider() != null) {
            // Applied on the main looper, and only once the camera state has a map provider.
            BackgroundExecutor.postMainLooper(() -> applyPosition(position));
        }
    }

    void setLocations(List<MPLocation> locations) {
        // Copies the given items. getLocations returns this live internal list.
        this.locations.clear();
        // addAll of a null list throws NullPointerException after clear has already emptied the
        // list.
        this.locations.addAll(locations);
    }

    MapControlState(MapControl mapControl) {
        this.mapControl = mapControl;
        clusterGroupsById = new HashMap<>();

        locations = new ArrayList<>();
        // Both floors start at the no-floor value, so the first setVenue or setBuilding with a
        // non-null argument selects its default floor.
        previousFloor = currentFloor = Integer.MAX_VALUE;
        cameraState = new CameraState();
    }

    int getFloor() {
        return currentFloor;
    }
    MPVenue getVenue() {
        return venue;
    }
    TileOverlayManager getTileOverlayManager() {
        return tileOverlayManager;
    }

    List<MPLocation> getLocations() {
        return this.locations;
    }

    boolean isFinished() {
        return this.finished;
    }

    CameraState getCameraState() {
        return this.cameraState;
    }

    void markReady() {
        ready = true;
    }

    void markFinished() {
        this.finished = true;
    }

    int getPreviousFloor() {
        return previousFloor;
    }

    MPLocation getLocation() {
        return location;
    }

    boolean isTracking() {
        return trackingEnabled;
    }

}
