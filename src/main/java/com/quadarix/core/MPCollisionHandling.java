/*
 * Four ways to settle overlapping markers.
 */
package com.quadarix.core;

/**
 * How the map resolves markers whose icons or labels overlap on screen.
 */
public enum MPCollisionHandling {
    ALLOW_OVERLAP,
    REMOVE_ICON_FIRST,
    REMOVE_LABEL_FIRST,
    REMOVE_ICON_AND_LABEL;

    /**
     * @return true if this is the given collision handling
     */
    public boolean ofType(MPCollisionHandling type) {
        // Same as comparing with ==, since each enum constant is a single instance.
        return this == type;
    }
}
