/*
 * Declares an empty public final class with no fields or methods.
 */
package com.quadarix.core;

public final class UnusedHolder {
}
