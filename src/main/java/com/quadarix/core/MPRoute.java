/*
 * Holds a route's legs and the way types it avoids; the two-part constructor lets a joined route
 * keep the avoided types of whichever part has them.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A route: its legs, in the shape of a Google Directions route, and the way types it avoids.
 */
public class MPRoute {

    @SerializedName("legs")
    private List<MPRouteLeg> legs;

    private String[] avoidedWayTypes;

    MPRoute(List<MPRouteLeg> legs) {
        this.legs = legs;
    }

    /**
     * A route joined from two partial routes: the given legs, and the avoided way types of the
     * first part, else of the second.
     */
    MPRoute(List<MPRouteLeg> legs, MPRoute first, MPRoute second) {
        this(legs);
        // The first part wins whenever it has an array, even an empty one; only a null there falls
        // back to the second part.
        avoidedWayTypes = first.avoidedWayTypes != null ? first.avoidedWayTypes : second.avoidedWayTypes;
    }

    public List<MPRouteLeg> getLegs() {
        return legs;
    }

    void setAvoidedWayTypes(String[] avoidedWayTypes) {
        this.avoidedWayTypes = avoidedWayTypes;
    }
}
