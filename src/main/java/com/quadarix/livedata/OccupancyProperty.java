/*
 * Immutable value built within the package from a live update. It holds the people count and the
 * capacity, and exposes the count.
 */
package com.quadarix.livedata;

/**
 * The occupancy of a location, read from a live update's "nrOfPeople" and "capacity" properties.
 */
public class OccupancyProperty {
    private final int nrOfPeople;
    private final int capacity;
    private final LiveUpdate liveUpdate;

    OccupancyProperty(int nrOfPeople, int capacity, LiveUpdate liveUpdate) {
        this.nrOfPeople = nrOfPeople;
        this.capacity = capacity;
        this.liveUpdate = liveUpdate;
    }

    public int getNoOfPeople() {
        return nrOfPeople;
    }
}
