/*
 * A single-method callback that receives the MPGeoCodeResult of a point lookup.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPGeoCodeResult;

public interface OnGeoCodeResultReadyListener {
    /**
     * Called with the locations that contain the point looked up.
     */
    void onGeoCodeResultReady(MPGeoCodeResult result);
}
