package com.quadarix.core;

/**
 * A marker interface with no members
 */
interface SdkMarker {
}
