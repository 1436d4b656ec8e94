/*
 * A callback invoked with the clicked marker; the implementation decides on each click whether to
 * consume it.
 */
package com.quadarix.core.models;

public interface MPOnMarkerClickListener {

    /**
     * @return true if the click was consumed.
     */
    boolean onMarkerClick(MPIMarker marker);
}
