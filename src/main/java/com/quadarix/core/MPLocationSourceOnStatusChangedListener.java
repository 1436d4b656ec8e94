/*
 * Receives a location source's status changes, naming the source by its id rather than by the
 * object.
 */
package com.quadarix.core;

public interface MPLocationSourceOnStatusChangedListener {
    /**
     * Called when the status of the location source with the given id changes.
     */
    void onStatusChanged(MPLocationSourceStatus status, int sourceId);
}
