/*
 * Holds only getters, so controllers change the map through the returned MapControlState,
 * MapControl or floor selector rather than through this interface.
 */
package com.quadarix.core;

import java.util.List;

/**
 * Gives the internal controllers access to a MapControl and its state. Implemented by
 * MapControlBridge.
 */
interface MapControlAccess {
    ViewState getPadding();

    List<MPLocation> getLocations();

    MapControlState getMapState();

    MPFloorSelectorInterface getFloorSelector();

    MapControl getMapControl();
}
