/*
 * Lists the kinds of location that getBaseType matches, ignoring case, against "locationType".
 */
package com.quadarix.core;

/**
 * What kind of place a location is, from its "locationType" property.
 */
public enum MPLocationBaseType {
    POI,
    AREA,
    ROOM,
    FLOOR,
    BUILDING,
    VENUE
}
