package com.quadarix.core;

/**
 * Mutable pair of float coordinates whose fields are accessed directly.
 */
final class FloatPoint {
    float x, y;
    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
