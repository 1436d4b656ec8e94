/*
 * A public final class with no members, holding no state or behaviour.
 */
package com.quadarix.core;

public final class EmptyHolder {
}
