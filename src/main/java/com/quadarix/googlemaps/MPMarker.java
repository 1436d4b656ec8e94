/*
 * Adapts a google Marker to MPIMarker. It reads the marker's tag on every call, so a tag changed
 * after wrapping shows through.
 */
package com.quadarix.googlemaps;

import com.google.android.gms.maps.model.Marker;
import com.quadarix.core.models.MPIMarker;

/**
 * A google maps marker as an MPIMarker. The marker's tag is the id it was drawn for.
 */
public class MPMarker implements MPIMarker {

    private final Marker marker;

    public MPMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * @return the marker's tag, or null when the tag is not an id
     */
    @Override
    public String getId() {
        Object tag = marker.getTag();
        // A null tag and a tag of any type other than String both give null.
        return tag instanceof String ? (String) tag : null;
    }
}
