/*
 * MapControlState.setVenue calls it only when the venue id changes, so setting a venue with the
 * same id again stays silent.
 */
package com.quadarix.core;

import androidx.annotation.Nullable;

/**
 * Told the venue at the camera target; null when the target is in no venue.
 */
public interface OnVenueFoundAtCameraTargetListener {
    void onVenueFoundAtCameraTargetListener(@Nullable MPVenue venue);
}
