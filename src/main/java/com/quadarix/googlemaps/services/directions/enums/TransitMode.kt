/*
 * Transit vehicle kinds that a directions request can prefer.
 */
package com.quadarix.googlemaps.services.directions.enums

/**
 * The "transit_mode" values of the Directions API, upper-cased.
 */
enum class TransitMode {
    BUS,
    SUBWAY,
    TRAIN,
    TRAM,
    RAIL
}
