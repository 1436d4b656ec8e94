/*
 * The start and failure callbacks pass the MPPositionProvider, while onPositionUpdate passes the
 * MPPositionResultInterface type that MapControlState stores and applies.
 */
package com.quadarix.core;

public interface OnPositionUpdateListener {
    /**
     * Called when the provider has started getting positions.
     */
    void onPositioningStarted(MPPositionProvider provider);

    /**
     * Called when the provider can't get positions.
     */
    void onPositionFailed(MPPositionProvider provider);

    void onPositionUpdate(MPPositionResultInterface position);
}
