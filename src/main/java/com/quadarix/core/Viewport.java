/*
 * Holds the four pixel insets of the map viewport as an immutable value. The constructor takes
 * them in top, start, bottom, end order, and callers must pass them in that order.
 */
package com.quadarix.core;

/**
 * The insets of the map viewport in pixels, by edge.
 */
final class Viewport {

    private final int top;
    private final int start;
    private final int bottom;
    private final int end;

    Viewport(int top, int start, int bottom, int end) {
        this.top = top;
        this.start = start;
        this.bottom = bottom;
        this.end = end;
    }

    int getTop() {
        return top;
    }

    int getStart() {
        return start;
    }

    int getBottom() {
        return bottom;
    }

    int getEnd() {
        return end;
    }
}
