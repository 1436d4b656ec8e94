/*
 * Defines what a location provider must offer: a snapshot of its locations, registration of
 * observers for updates, deletions and status changes, its current status, the id that marks its
 * locations, and clearing and termination.
 */
package com.quadarix.core;

import java.util.List;

/**
 * A source of locations. QuadaRix reads the locations of its sources and observes their changes;
 * the built-in source is {@link MPQuadaRixLocationSource}.
 */
public interface MPLocationSource {
    /**
     * @return all the locations the source has now
     */
    List<MPLocation> getLocations();

    void addLocationsObserver(MPLocationsObserver observer);

    void removeLocationsObserver(MPLocationsObserver observer);

    MPLocationSourceStatus getStatus();

    /**
     * @return the id the source's locations are marked with
     */
    int getSourceId();

    /**
     * Drops what the source keeps in memory, so its next load reads its data afresh.
     */
    void clearCache();

    /**
     * Stops the source; it reports nothing afterwards.
     */
    void terminate();
}
