package com.quadarix.core.models;

/**
 * A marker shown on the map.
 */
public interface MPIMarker {

    /**
     * The id the marker was drawn for, usually a location id.
     */
    String getId();
}
