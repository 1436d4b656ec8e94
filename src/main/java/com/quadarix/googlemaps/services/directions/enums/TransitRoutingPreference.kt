/*
 * Transit route preferences that a directions request can state.
 */
package com.quadarix.googlemaps.services.directions.enums

/**
 * The "transit_routing_preference" values of the Directions API, upper-cased.
 */
enum class TransitRoutingPreference {
    LESS_WALKING,
    FEWER_TRANSFERS
}
