/*
 * A null argument means the load succeeded; a non-null one carries the failure.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

public interface OnQuadaRixReadyListener {
    /**
     * Called when QuadaRix has loaded, with null or the MIError that stopped the load.
     */
    void onQuadaRixReady(MIError error);
}
