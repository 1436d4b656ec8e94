/*
 * The fields are not final, so one instance can be adjusted in place and reused.
 */
package com.quadarix.core;

/**
 * Mutable on-screen offset in pixels whose fields are accessed directly.
 */
final class ScreenOffset {
    float dx, dy;
    public ScreenOffset(float dx, float dy) {
        this.dx = dx;
        this.dy = dy;
    }
}
