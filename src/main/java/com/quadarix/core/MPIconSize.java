/*
 * Holds an icon's width and height in pixels as an immutable pair that is only read back through
 * its getters.
 */
package com.quadarix.core;

/**
 * The size of an icon in pixels.
 */
public class MPIconSize {

    private final int width;
    private final int height;

    public MPIconSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
