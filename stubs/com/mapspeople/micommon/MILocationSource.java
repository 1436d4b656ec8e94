// Stand-in for the maker's native common library (micommon), which can't be had: a source of
// locations that the location service reads and observes.
package com.mapspeople.micommon;

import java.util.ArrayList;

public interface MILocationSource {
    int sourceId();

    void addLocationsObserver(MILocationsObserver locationsObserver);

    void removeLocationsObserver(MILocationsObserver locationsObserver);

    MILocationSourceStatus status();

    /**
     * @return all locations of the source, in the source's order
     */
    ArrayList<MILocation> getLocations();
}
