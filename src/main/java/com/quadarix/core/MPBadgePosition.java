/*
 * Two badge corners, each with its anchor as a fraction of the icon's size.
 */
package com.quadarix.core;

import android.graphics.PointF;

/**
 * The corner of an icon a badge sits on.
 */
public enum MPBadgePosition {
    topRight(1f, 0f),
    bottomLeft(0f, 1f);

    private final PointF anchor;

    MPBadgePosition(float x, float y) {
        anchor = new PointF(x, y);
    }

    /**
     * @return the corner as a fraction of the icon's width (x) and height (y), from the top left
     */
    public PointF getAnchor() {
        // Returns the shared PointF itself, so changing it changes the anchor for every caller.
        return anchor;
    }
}
