/*
 * Options for a directions request: travel mode, avoided way types, a departure or arrival time,
 * and a language. Instances come only from the nested Builder, which begins with walking mode,
 * English, no time, departure set and an empty avoided list. build passes the builder's current
 * values to the private constructor, and the getters return them as given.
 */
package com.quadarix.core;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MPDirectionsConfig {

    private final String travelMode;
    private final List<String> avoidedWayTypes;
    private final Date time;
    final String language;
    private final boolean isDeparture;
    private final OnRouteResultListener routeResultListener;

    private MPDirectionsConfig(@NonNull List<String> avoidedWayTypes, String travelMode, Date time, boolean isDeparture, String language) {
        // This is the only constructor and it sets the listener to null, so getRouteResultListener
        // always returns null.
        this.routeResultListener = null;
        this.time = time;
        this.isDeparture = isDeparture;
        this.travelMode = travelMode;
        // The builder's own list is stored, not a copy, so a type added to the builder after build
        // also shows in this config.
        this.avoidedWayTypes = avoidedWayTypes;
        this.language = language;
    }

    public List<String> getAvoidedWayTypes() {
        return avoidedWayTypes;
    }

    public boolean getIsDeparture() {
        return isDeparture;
    }

    public String getLanguage() {
        return language;
    }

    public OnRouteResultListener getRouteResultListener() {
        return routeResultListener;
    }

    public Date getTime() {
        return time;
    }

    public String getTravelMode() {
        return travelMode;
    }

    static final class Builder {

        private String travelMode;
        private final ArrayList avoidedWayTypes;
        private Date time;
        private String language;

        private boolean isDeparture;

        public Builder() {
            travelMode = "WALKING";
            time = null;
            isDeparture = true;
            language = "en";
            avoidedWayTypes = new ArrayList();
        }

        public final Builder addAvoidedWayType(String wayType) {
            avoidedWayTypes.add(wayType);
            return this;
        }

        public final Builder setDepartureTime(Date time) {
            this.time = time;
            // The time setters share one time field, and the last call decides the flag:
            // setDepartureTime then setArrivalTime leaves isDeparture false.
            this.isDeparture = true;
            return this;
        }

        public final Builder setArrivalTime(Date time) {
            this.time = time;
            this.isDeparture = false;
            return this;
        }

        public final Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public final MPDirectionsConfig build() {
            return new MPDirectionsConfig(avoidedWayTypes, travelMode, time, isDeparture, language);
        }

        public final Builder setTravelMode(String travelMode) {
            this.travelMode = travelMode;
            return this;
        }
    }
}
