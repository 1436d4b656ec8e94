package com.quadarix.core;

/**
 * Holds a named point along with an index
 */

final class NamedPoint {
    String name;
    MPPoint point;
    int index;

    /**
     * Argument order differs from field order: segment goes to index.
     */
    public NamedPoint(final String text, final int segment, final MPPoint xy) {
        name = text;
        index = segment;
        point = xy;
    }
}
