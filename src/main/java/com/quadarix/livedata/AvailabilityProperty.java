/*
 * Immutable value built within the package from a live update. It keeps the update alongside the
 * availability flag read from it.
 */
package com.quadarix.livedata;

/**
 * The availability of a location, read from a live update's "available" property.
 */
public class AvailabilityProperty {
    private final boolean available;
    private final LiveUpdate liveUpdate;

    AvailabilityProperty(boolean available, LiveUpdate liveUpdate) {
        this.available = available;
        this.liveUpdate = liveUpdate;
    }

    public boolean isAvailable() {
        return available;
    }
}
