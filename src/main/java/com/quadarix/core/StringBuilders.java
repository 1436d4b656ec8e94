/*
 * A static factory only; each call returns a new StringBuilder seeded with start.
 */
package com.quadarix.core;

public final class StringBuilders {

    /**
     * Starts a builder that already holds start, so the caller can go on appending.
     */
    public static StringBuilder of(String start) {
        return new StringBuilder(start);
    }

}
