/*
 * Mixes notifications into the MapControl (a state change, the end of initialization with an
 * optional MIError, camera events) with reads of locations, camera position, map view, data and
 * filter state, and with commands that reset the filter, refresh the map and set the venue-found
 * listener. Marker click listeners are looked up by a string key.
 */
package com.quadarix.core;

import android.view.View;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPOnMarkerClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the internal controllers to the filtered locations, the map view and the refreshes of a
 * MapControl.
 */
interface MapStateAccess {
    void onStateChanged(boolean result);

    void finishInit(MIError miError);

    MPOnMarkerClickListener getMarkerClickListener(String key);

    void onCameraEvent(MPCameraEvent cameraState);

    boolean isFilterActive();

    void setVenueFoundListener(OnVenueFoundAtCameraTargetListener listener);

    List<MPLocation> getLocations();

    ArrayList<MPLocation> getLocationList();

    MPCameraPosition getCameraPosition();

    View getMapView();

    boolean hasData();

    void resetFilter();

    void refreshMap();
}
