/*
 * MapControlDelegate hands out the registered instance through getLocationSelectedListener.
 */
package com.quadarix.core;

/**
 * Told when a location is selected, by a click on the map or by MapControl.selectLocation.
 */
public interface OnLocationSelectedListener {
    void onLocationSelected(MPLocation location);
}
