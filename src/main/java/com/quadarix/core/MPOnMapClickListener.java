package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

import java.util.List;

/**
 * Told when the map is clicked, with the point and the locations shown there, smallest first.
 */
public interface MPOnMapClickListener {
    /**
     * @return true if the click was consumed, which keeps the first location from being selected
     */
    boolean onMapClick(MPLatLng latLng, List<MPLocation> locations);
}
