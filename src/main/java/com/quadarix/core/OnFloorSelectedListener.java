/*
 * MapControlDelegate exposes the registered instance through getFloorSelectedListener.
 */
package com.quadarix.core;

/**
 * Told the index of the floor picked in the floor selector.
 */
public interface OnFloorSelectedListener {
    void onFloorSelected(int floorIndex);
}
