package com.quadarix.core;

/**
 * Holds a named point along with its node flags
 */

final class NamedPoint {
    String name;
    MPPoint point;
    int flags;

    /**
     * Argument order differs from field order: flags come before point.
     */
    public NamedPoint(final String name, final int flags, final MPPoint point) {
        this.name = name;
        this.flags = flags;
        this.point = point;
    }
}
