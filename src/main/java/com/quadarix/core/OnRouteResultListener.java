/*
 * Delivers either an MPRoute or an MIError in one call, so the error should be checked first.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

public interface OnRouteResultListener {
    /**
     * Called with the route found, or with null and the MIError that occurred.
     */
    void onRouteResult(MPRoute route, MIError error);
}
