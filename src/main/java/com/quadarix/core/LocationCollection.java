package com.quadarix.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Splits each new location list into added, updated and deleted locations relative to the previous
 * list, keyed by location id.
 */
final class LocationCollection {

    private List<MPLocation> mAddedLocations = new ArrayList<>();
    private final ArrayList mUpdatedLocations = new ArrayList();
    private final ArrayList mDeletedLocations = new ArrayList();

    private final HashMap<String, MPLocation> mLocationsIdMap = new HashMap<>();

    /**
     * Constructor for creating a collection with no added locations.
     */
     LocationCollection() { }

    /**
     * Locations are initialized before the id map is built from them.
     */
    LocationCollection( List<MPLocation> locations) {
        initializeLocations( locations );
        setAddedLocations( locations );
        rebuildIdMap();
    }

    @Override
     public final String toString() {
        return "LocationCollection{" +
                "mAddedLocations=" + mAddedLocations +
                ", mUpdatedLocations=" + mUpdatedLocations +
                ", mDeletedLocations=" + mDeletedLocations +
                ", mLocationsIdMap=" + mLocationsIdMap +
                '}';
    }

    /**
     * Gets the locations that were added to the model.
     * @return The list of locations.
     */
    final List<MPLocation> getAddedLocations() {
        return mAddedLocations;
    }

    /**
     * Replaces the list of added locations that is returned by {@link #getAddedLocations}.
     *
     * @param locations New list of added locations.
     */
    private void setAddedLocations( List<MPLocation> locations )
    {
        // Keeps the caller's list itself, so the next update clears and refills that same list.
        mAddedLocations = locations;
    }

    /**
     * Gets the updated locations.
     * @return The list of locations.
     */
    final List<MPLocation> getUpdatedLocations() {
        return mUpdatedLocations;
    }

    /**
     * Gets the ids of the removed locations.
     * @return The list of location ids.
     */
    final List<String> getDeletedLocationIds() { return mDeletedLocations; }

    private void initializeLocations( List<MPLocation> locations )
    {
        for (MPLocation location : locations) {
            location.initialize();
        }
    }

    /**
     * Update this collection with data from the new list.
     */
    final void update( List<MPLocation> locations )
    {
        mAddedLocations.clear();
        mDeletedLocations.clear();
        mUpdatedLocations.clear();

        initializeLocations( locations );

        // A known id updates the stored instance in place, and that instance, not the new one, is
        // listed as updated. An id that appears twice is listed twice.
        for( MPLocation newLocation : locations ) {
            MPLocation existing = mLocationsIdMap.get( newLocation.getLocationId() );
            if( existing != null ) {
                existing.updateFrom( newLocation );
                mUpdatedLocations.add( existing );
            }
            else {
                mAddedLocations.add( newLocation );
            }
        }

        // Collect removed locations
        for(MPLocation p : mLocationsIdMap.values()) {
            // An empty input marks every previous location as deleted.
            if( !locations.contains( p) && !mAddedLocations.contains( p ) ) {
                mDeletedLocations.add( p.getLocationId() );
            }
        }

        // Afterwards the map holds only this round's added and updated entries, so deleted ids
        // drop out of it.
        rebuildIdMap();
    }

    private void rebuildIdMap() {
        mLocationsIdMap.clear();
        for (MPLocation p : mAddedLocations) {
            mLocationsIdMap.put( p.getLocationId(), p );
        }
        for( MPLocation p : (ArrayList<MPLocation>)mUpdatedLocations ) {
            mLocationsIdMap.put( p.getLocationId(), p );
        }
    }
}
