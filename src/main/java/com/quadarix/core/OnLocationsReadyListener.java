/*
 * Delivers the list and the error together in one call, so the error should be checked before the
 * list is used.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.List;

public interface OnLocationsReadyListener {
    /**
     * Called with the locations found, and with null or the MIError that occurred.
     */
    void onLocationsReady(List<MPLocation> locations, MIError error);
}
