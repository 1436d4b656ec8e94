package com.quadarix.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class holds state that is specific to the MapControl class.
 */
final class MapState2 {

    /**
     * Keyed by ClusterGroup.getId(). getEntry looks up this same map.
     */
    private final HashMap<String, ClusterGroup> stateById;
    private final MapControl mapControl;

    private MPVenue venue;
    private MPBuilding building;
    private final ArrayList<MPLocation> locations;
    private int previousFloor;
    /**
     * Integer.MAX_VALUE means no floor has been chosen yet. setVenue and setBuilding then select a
     * default floor.
     */
    private int currentFloor;
    private TileOverlayManager venueListener;
    private MPPositionResultInterface positionResult;
    private MPLocation location;
    private boolean ready;
    private final MapState positionTracker;
    private boolean finished;
    private boolean trackingEnabled;

    void clearEntries() {
        stateById.clear();
    }

    MPBuilding getBuilding() {
        return building;
    }

    void addEntry(ClusterGroup clusterState) {
        stateById.put(clusterState.getId(), clusterState);
    }

    void setPositionResult(MPPositionResultInterface data) {
        positionResult = data;
        updatePosition(data);
    }

    ClusterGroup getEntry(String solutionId) {
        return stateById.get(solutionId);
    }

    void setVenueListener(TileOverlayManager mapControlVenueListener) {
        venueListener = mapControlVenueListener;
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

        // A null venue is not forwarded to the venue listener. The tile overlay gets the venue
        // first, so the default floor selected below shows the venue's tiles.
        if(venueListener != null && v != null) {
            venueListener.setVenue(v);
        }

        // The default floor is selected only while no floor has been chosen, and before the venue
        // is stored.
        if(currentFloor == Integer.MAX_VALUE && v != null) {
            mapControl.selectFloor(v.getDefaultFloor());
        }

        venue = v;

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
        mapControl.getConfigController().scheduleUpdate();
    }


    private void applyPosition(MPPositionResultInterface position) {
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
        mapControl.getConfigController().updatePosition(position);
    }

    void updatePosition(final MPPositionResultInterface position) {
        // With no context, nothing is applied. setPositionResult still stores the result.
        if(mapControl.getContext() == null) return;

        if(positionTracker.getProvider() != null) {
            // Applied on the main looper, and only once the tracker has a map provider.
            BackgroundExecutor.postMainLooper(() -> applyPosition(position));
        }
    }

    void setLocations(List<MPLocation> locations) {
        // Copies the given items. getLocations returns this live internal list.
        this.locations.clear();
        this.locations.addAll(locations);
    }

    MapState2(MapControl mapControl) {
        this.mapControl = mapControl;
        stateById = new HashMap<>();

        locations = new ArrayList<>();
        previousFloor = currentFloor = Integer.MAX_VALUE;
        positionTracker = new MapState();
    }

    int getFloor() {
        return currentFloor;
    }
    MPVenue getVenue() {
        return venue;
    }
    TileOverlayManager getVenueListener() {
        return venueListener;
    }

    List<MPLocation> getLocations() {
        return this.locations;
    }

    boolean isFinished() {
        return this.finished;
    }

    MapState getPositionTracker() {
        return this.positionTracker;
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
