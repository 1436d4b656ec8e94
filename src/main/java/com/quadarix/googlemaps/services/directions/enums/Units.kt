/*
 * Unit systems that a directions request can ask distances in.
 */
package com.quadarix.googlemaps.services.directions.enums

/**
 * The "units" values of the Directions API, upper-cased.
 */
enum class Units {
    METRIC,
    IMPERIAL
}
