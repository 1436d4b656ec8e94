/*
 * An immutable pair of doubles; both coordinates are final and set once in the constructor.
 */
package com.quadarix.core;

/**
 * A point projected by {@link MercatorProjection}, whose fields are read directly.
 */
final class ProjectedPoint {
    final double x;
    final double y;

    ProjectedPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
