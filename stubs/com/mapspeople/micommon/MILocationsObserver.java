// Stand-in for the maker's native common library (micommon), which can't be had: what a location
// source tells its observers when its locations change.
package com.mapspeople.micommon;

import java.util.ArrayList;

public interface MILocationsObserver {
    /**
     * @param locations the new or changed locations
     * @param source    the source they belong to
     */
    void onLocationsUpdated(ArrayList<MILocation> locations, MILocationSource source);

    /**
     * @param dataIds the data ids of the deleted locations
     * @param source  the source they belonged to
     */
    void onLocationsDeleted(ArrayList<Integer> dataIds, MILocationSource source);
}
