package com.quadarix.core;

import java.util.List;

/**
 * What a location source tells its observers.
 */
public interface MPLocationsObserver {
    /**
     * Called with the locations the source added or changed.
     */
    void onLocationsUpdated(List<MPLocation> locations, MPLocationSource source);

    /**
     * Called with the locations the source no longer has.
     */
    void onLocationsDeleted(List<MPLocation> locations, MPLocationSource source);

    /**
     * Called when the status of the source changes.
     */
    void onStatusChanged(MPLocationSourceStatus status, MPLocationSource source);
}
