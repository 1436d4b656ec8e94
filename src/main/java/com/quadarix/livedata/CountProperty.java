/*
 * Immutable value built within the package from a live update, pairing the count with the update
 * it came from.
 */
package com.quadarix.livedata;

/**
 * A count at a location, read from a live update's "count" property.
 */
public class CountProperty {
    private final int count;
    private final LiveUpdate liveUpdate;

    CountProperty(int count, LiveUpdate liveUpdate) {
        this.count = count;
        this.liveUpdate = liveUpdate;
    }

    public int getCount() {
        return count;
    }
}
