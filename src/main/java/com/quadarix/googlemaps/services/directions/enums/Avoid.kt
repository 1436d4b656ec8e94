/*
 * Features that a directions request can ask the route to avoid.
 */
package com.quadarix.googlemaps.services.directions.enums

/**
 * The "avoid" values of the Directions API, upper-cased.
 */
enum class Avoid {
    TOLLS,
    HIGHWAYS,
    FERRIES,
    INDOOR
}
