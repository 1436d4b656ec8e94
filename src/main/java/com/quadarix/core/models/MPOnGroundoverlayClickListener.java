/*
 * A callback for clicks on ground overlays; it receives the overlay's id, which may be null.
 */
package com.quadarix.core.models;

import androidx.annotation.Nullable;

public interface MPOnGroundoverlayClickListener {

    /**
     * @param id The id the clicked overlay was tagged with.
     */
    void onOverlayClicked(@Nullable String id);
}
