/*
 * Traffic assumptions that a directions request can use for travel times.
 */
package com.quadarix.googlemaps.services.directions.enums

/**
 * The "traffic_model" values of the Directions API, upper-cased.
 */
enum class TrafficModel {
    BEST_GUESS,
    PESSIMISTIC,
    OPTIMISTIC
}
