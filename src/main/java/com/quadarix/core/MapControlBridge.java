/*
 * Wraps one MapControl so internal controllers can read its padding, map state, locations, floor
 * selector and provider. Each getter reads the control's current fields, and the bridge exists
 * before the constructor assigns mapState and mapPadding, so it must not be queried before then.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPIMapProvider;

import java.util.List;

/**
 * Gives the internal controllers access to the state of a MapControl.
 */
final class MapControlBridge implements MapControlAccess {

    MapControlBridge(MapControl mapControl) {
        super();
        this.mapControl = mapControl;
    }

    @Override
    public final ViewState getPadding() {
        return MapControl.paddingOf(mapControl);
    }

    @Override
    public final List<MPLocation> getLocations() { return MapControl.mapStateOf(mapControl).getLocations(); }

    @Override
    public final MapControlState getMapState() { return MapControl.mapStateOf(mapControl);}

    @Override
    public final MPFloorSelectorInterface getFloorSelector() {
        return MapControl.selectionOf(mapControl).getFloorSelectorController().getSelector();
    }

    @Override
    public final MapControl getMapControl() {
        return mapControl;
    }

    /**
     * Null before attachMapProvider runs on the main looper and again after onDestroy clears the
     * camera state's provider.
     */
    final MPIMapProvider getMapProvider() {
        return mapControl.getMapProvider();
    }

    final MapControl mapControl;
}
