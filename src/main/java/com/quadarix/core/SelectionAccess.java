/*
 * Selection works from an MPLocation or its id, each with an MPSelectionBehavior; isSelectable
 * lets callers check a location first, and two getters expose the floor selector controller and
 * the venue-found listener.
 */
package com.quadarix.core;

/**
 * Selects and deselects locations on behalf of a MapControl.
 */
interface SelectionAccess {
    void deselectLocation();

    boolean isSelectable(MPLocation location);

    void selectLocation(MPLocation location, MPSelectionBehavior behavior);

    void selectLocationById(String locationUuid, MPSelectionBehavior selectionBehavior);

    FloorSelectorController getFloorSelectorController();

    OnVenueFoundAtCameraTargetListener getVenueFoundListener();
}
