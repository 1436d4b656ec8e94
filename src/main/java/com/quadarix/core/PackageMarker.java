/*
 * Empty public final class with no members; it cannot be subclassed.
 */
package com.quadarix.core;

public final class PackageMarker
{
}
