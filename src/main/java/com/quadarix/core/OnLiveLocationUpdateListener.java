/*
 * Takes a single MPLocation per call, not a list of locations.
 */
package com.quadarix.core;

public interface OnLiveLocationUpdateListener {
    /**
     * Called with a location that received a live update of the domain type listened to.
     */
    void onLocationReceivedLiveUpdate(MPLocation location);
}
