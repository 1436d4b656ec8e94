/*
 * Contract between the map and a floor selector view: the map pushes in the floor list, the
 * selected floor, the user's floor, visibility and zoom changes, and the selector reports the
 * floors the user picks through its listener.
 */
package com.quadarix.core;

import android.view.View;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * A floor selector shown on the map: lists the floors of the current building, marks the selected
 * floor and the user's floor, and reports the floor the user picks.
 */
public interface MPFloorSelectorInterface {
    /**
     * @return the view added to the map view, or null if the selector has none
     */
    @Nullable
    View getView();

    void setOnFloorSelectionChangedListener(@Nullable OnFloorSelectionChangedListener listener);

    /**
     * @param floors the floors of the current building, lowest first; null when there is none
     */
    void setList(@Nullable List<MPFloor> floors);

    void setSelectedFloor(MPFloor floor);

    /**
     * Selects a floor by its floor index rather than by an MPFloor object.
     */
    void setSelectedFloorByZIndex(int floorIndex);

    /**
     * Marks the floor holding the user's position, given as a floor index.
     */
    void setUserPositionFloor(int floorIndex);

    void show(boolean show, boolean animated);

    void zoomLevelChanged(float zoom);

    /**
     * @return whether the selector follows floor changes made by the map
     */
    boolean isAutoFloorChangeEnabled();
}
