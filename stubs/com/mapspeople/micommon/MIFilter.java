// Stand-in for the maker's native common library (micommon), which can't be had: a location filter.
// A new filter keeps every searchable location; each setting narrows it.
package com.mapspeople.micommon;

import java.util.ArrayList;

public final class MIFilter {
    private ArrayList<String> locations;
    private int floorIndex = Integer.MAX_VALUE;
    private MICoordinateBounds mapExtend;
    private boolean ignoreLocationSearchableStatus;

    public MIFilter() {
    }

    /**
     * @param locations the location ids to keep; null keeps all, an empty list none
     */
    public void setLocations(ArrayList<String> locations) {
        this.locations = locations;
    }

    /**
     * @param floorIndex the floor to keep locations on; Integer.MAX_VALUE (the default) keeps all
     *                   floors
     */
    public void setFloorIndex(int floorIndex) {
        this.floorIndex = floorIndex;
    }

    /**
     * @param mapExtend the area to keep locations in (a position inside it, or bounds that
     *                  intersect it); null keeps all
     */
    public void setMapExtend(MICoordinateBounds mapExtend) {
        this.mapExtend = mapExtend;
    }

    /**
     * @param ignoreLocationSearchableStatus true to keep locations that aren't searchable too
     */
    public void setIgnoreLocationSearchableStatus(boolean ignoreLocationSearchableStatus) {
        this.ignoreLocationSearchableStatus = ignoreLocationSearchableStatus;
    }

    public ArrayList<String> getLocations() {
        return locations;
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    public MICoordinateBounds getMapExtend() {
        return mapExtend;
    }

    public boolean getIgnoreLocationSearchableStatus() {
        return ignoreLocationSearchableStatus;
    }
}
