package com.quadarix.core;

/**
 * A marker class with no properties.
 */
public final class EmptyMarker {
}
