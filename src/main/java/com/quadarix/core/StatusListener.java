package com.quadarix.core;

import java.util.List;

// Internal listener for location source status and location updates

interface StatusListener {
    /**
     * Event indicating that the status of the position input source has updated.
     * @param status the new status of the location source.
     */
    void onStatusChanged(MPLocationSourceStatus status);

    /**
     * Carries no data; the listener must read any new state itself.
     */
    void onUpdate();

    void onLocationsChanged(final List<MPLocation> locations);
}
