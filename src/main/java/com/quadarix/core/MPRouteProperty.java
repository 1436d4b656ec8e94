/*
 * Holds one "value", "text" and "time_zone" triple from a directions reply; only the numeric value
 * can be read, and MPRouteLeg and MPRouteStep unwrap it into their float distance and duration.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A value with its display text, as a route gives a distance (metres) or a duration (seconds).
 */
public class MPRouteProperty {

    @SerializedName("value")
    private float value;

    @SerializedName("text")
    private String text;

    @SerializedName("time_zone")
    private String timeZone;

    MPRouteProperty(float value, String text, String timeZone) {
        this.value = value;
        this.text = text;
        this.timeZone = timeZone;
    }

    float getValue() {
        return value;
    }
}
