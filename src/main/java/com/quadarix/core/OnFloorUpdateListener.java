/*
 * It has one abstract method, so a lambda can implement it.
 */
package com.quadarix.core;

/**
 * Told when the floor shown on the map changes, with the current building and the new floor index.
 */
public interface OnFloorUpdateListener {
    void onFloorUpdate(MPBuilding building, int floorIndex);
}
