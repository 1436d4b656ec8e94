/*
 * Notified by FloorSelectorController after the selector's chosen floor changes.
 */
package com.quadarix.core;

interface FloorSelectionListener
{
    void onFloorSelected(MPFloor floor);
}
