/*
 * Receives an MPFloor object, unlike the bare index OnFloorSelectedListener receives.
 */
package com.quadarix.core;

/**
 * Told by a floor selector which floor the user picked.
 */
public interface OnFloorSelectionChangedListener {
    void onFloorSelectionChanged(MPFloor floor);
}
