/*
 * MapControlState.setBuilding calls it only when the building id differs from the previous one.
 */
package com.quadarix.core;

import androidx.annotation.Nullable;

/**
 * Told the building at the camera target when it changes; null when the target leaves all buildings.
 */
public interface OnBuildingFoundAtCameraTargetListener {
    void onBuildingFoundAtCameraTargetListener(@Nullable MPBuilding building);
}
