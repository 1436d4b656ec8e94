/*
 * MapControlDelegate.setOnWillUpdateLocationsOnMap takes an instance of this single-method
 * callback.
 */
package com.quadarix.core;

import java.util.List;

public interface OnWillUpdateLocationsOnMap {
    /**
     * Called before the given locations are updated on the map.
     */
    void willUpdateLocationsOnMap(List<MPLocation> locations);
}
