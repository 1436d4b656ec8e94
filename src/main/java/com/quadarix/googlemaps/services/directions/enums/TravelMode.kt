/*
 * How a directions route is travelled: on foot, by car, by transit or by bicycle.
 */
package com.quadarix.googlemaps.services.directions.enums

/**
 * The travel modes of the Directions API; the lower-cased name is the "mode" parameter.
 */
enum class TravelMode {
    WALKING,
    DRIVING,
    TRANSIT,
    BICYCLING
}
