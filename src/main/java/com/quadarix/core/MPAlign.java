/*
 * Nine anchor positions: the centre and the eight points around an icon's edge.
 */
package com.quadarix.core;

/**
 * Where a layer sits on an icon, such as a live-data badge.
 */
public enum MPAlign {
    CENTER,
    CENTER_RIGHT,
    CENTER_TOP,
    RIGHT_TOP,
    CENTER_BOTTOM,
    RIGHT_BOTTOM,
    CENTER_LEFT,
    LEFT_BOTTOM,
    LEFT_TOP
}
