/*
 * Holds one tile's pixel size and image bytes. The array is stored and returned as given, without
 * copying, so a change made by the caller or the reader shows through.
 */
package com.quadarix.core.models;

/**
 * One map tile: its size in pixels and its image data.
 */
public class MPTile {

    private final int width;
    private final int height;
    private final byte[] data;

    public MPTile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }
}
