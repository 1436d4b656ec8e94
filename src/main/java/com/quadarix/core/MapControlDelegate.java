/*
 * Splits into getters for the floor-selected and location-selected listeners, a call that adds a
 * camera listener, a setter for the pre-update hook, error reporting through onError, and
 * registerListeners.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPCameraEventListener;

/**
 * Reaches the listeners and error reporting of a MapControl.
 */
interface MapControlDelegate {
    OnFloorSelectedListener getFloorSelectedListener();

    void onError(MIError miError);

    void addCameraEventListener(MPCameraEventListener listener);

    void setOnWillUpdateLocationsOnMap(OnWillUpdateLocationsOnMap listener);

    OnLocationSelectedListener getLocationSelectedListener();

    void registerListeners();
}
