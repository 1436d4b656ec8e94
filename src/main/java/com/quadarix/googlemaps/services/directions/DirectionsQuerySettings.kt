/*
 * Holds the options for one directions request and assembles them through a nested builder. The
 * builder starts from fixed defaults: walking, English, best-guess traffic, metric units, and no
 * times, avoids or transit modes. Chained setters or a directions config then override those
 * defaults. build() checks the two times against each other before passing every field to the
 * settings object.
 */
package com.quadarix.googlemaps.services.directions

import com.quadarix.core.MPDirectionsConfig
import com.quadarix.googlemaps.services.directions.enums.Avoid
import com.quadarix.googlemaps.services.directions.enums.TrafficModel
import com.quadarix.googlemaps.services.directions.enums.TransitMode
import com.quadarix.googlemaps.services.directions.enums.TransitRoutingPreference
import com.quadarix.googlemaps.services.directions.enums.TravelMode
import com.quadarix.googlemaps.services.directions.enums.Units

import java.util.ArrayList
import java.util.Date

/**
 * A plain value holder in which a null time, traffic model or routing preference marks an option
 * left unset, and the request code leaves unset options out of the URL.
 */
class DirectionsQuerySettings(
    val travelMode: TravelMode,
    val departure: Date?,
    val arrival: Date?,
    val language: String,
    val avoid: List<Avoid>,
    val trafficModel: TrafficModel?,
    val unit: Units,
    val transitModes: List<TransitMode>,
    val transitRoutingPreference: TransitRoutingPreference?,
    ) {
        /**
         * Each setter changes one field and returns the same builder so calls can be chained, and
         * nothing is validated until build().
         */
        class Builder {
            private var travelMode: TravelMode
            private var departure: Date?
            private var arrival: Date?
            private var language: String
            /**
             * Both list setters append to these lists instead of replacing them, so calling
             * setAvoids twice keeps the values from both calls, duplicates included.
             */
            private var avoids: ArrayList<Avoid>
            private var trafficModel: TrafficModel?
            private var unit: Units
            private var transitModes: ArrayList<TransitMode>
            private var transitRoutingPreference: TransitRoutingPreference?

            constructor() {
                // The config constructor below repeats these defaults, so changing one set without
                // the other makes the two ways of building disagree.
                this.travelMode = TravelMode.WALKING
                this.departure = null
                this.arrival = null
                this.language = "en"
                this.avoids = ArrayList()
                this.trafficModel = TrafficModel.BEST_GUESS
                this.unit = Units.METRIC
                this.transitModes = ArrayList()
                this.transitRoutingPreference = null
            }

            fun setTravelMode(mode: TravelMode): Builder {
                travelMode = mode
                return this
            }

            fun setDeparture(departure: Date): Builder {
                this.departure = departure
                return this
            }

            fun setArrival(arrival: Date): Builder {
                this.arrival = arrival
                return this
            }

            fun setLanguage(language: String): Builder {
                this.language = language
                return this
            }

            fun setAvoids(vararg avoid: Avoid): Builder {
                avoids.addAll(avoid.toList())
                return this
            }

            fun setTrafficModel(model: TrafficModel): Builder {
                trafficModel = model
                return this
            }

            fun setUnit(unit: Units): Builder {
                this.unit = unit
                return this
            }

            fun setTransitModes(vararg modes: TransitMode): Builder {
                transitModes.addAll(modes.toList())
                return this
            }

            fun setTransitModesPreference(preference: TransitRoutingPreference): Builder {
                transitRoutingPreference = preference
                return this
            }

            /**
             * Starts from the same defaults as the no-argument constructor, then overrides travel
             * mode, one time, language and the avoided way types that name an Avoid value from the
             * config.
             */
            constructor(mpDirectionsConfig: MPDirectionsConfig) {
                // Default Settings
                travelMode = TravelMode.WALKING
                departure = null
                arrival = null
                language = "en"
                avoids = ArrayList()
                trafficModel = TrafficModel.BEST_GUESS
                unit = Units.METRIC
                transitModes = ArrayList()
                transitRoutingPreference = null

                // The match is exact and case-sensitive, so "driving" or any unknown string falls
                // back to walking.
                travelMode = when(mpDirectionsConfig.travelMode) {
                    "DRIVING" -> TravelMode.DRIVING
                    "TRANSIT" -> TravelMode.TRANSIT
                    "BICYCLING" -> TravelMode.BICYCLING
                    else -> TravelMode.WALKING
                }

                // Only one of the two times is ever set here, so settings built from a config
                // always pass the time check in build().
                if (mpDirectionsConfig.isDeparture) {
                    departure = mpDirectionsConfig.time
                } else {
                    arrival = mpDirectionsConfig.time
                }

                language = mpDirectionsConfig.language

                // Way types are matched to Avoid names ignoring case; a name with no matching
                // value is dropped, and a repeated name adds the same value again.
                for (wayType in mpDirectionsConfig.avoidedWayTypes) {
                    Avoid.values().firstOrNull { it.name.equals(wayType, ignoreCase = true) }?.let { avoids.add(it) }
                }
            }

            /**
             * Equal times pass and only a departure strictly later than the arrival is rejected;
             * for example, a departure at 5000 ms with an arrival at 3000 ms throws
             * IllegalStateException. The lists are passed as they are, so the built object shares
             * them with this builder.
             */
            fun build(): DirectionsQuerySettings {
                if (departure != null && arrival != null) if (departure!!.time > arrival!!.time) throw IllegalStateException(
                    "Directions query arrival time is before departure time!")
                return DirectionsQuerySettings(
                    travelMode,
                    departure,
                    arrival,
                    language,
                    avoids,
                    trafficModel,
                    unit,
                    transitModes,
                    transitRoutingPreference)

            }
        }
    }
