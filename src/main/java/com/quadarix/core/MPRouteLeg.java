/*
 * Holds one route leg, filled either by Gson from a directions reply through its JSON keys or by
 * the package-private constructor from plain numbers and points. The getters unwrap the
 * MPRouteProperty and MPRouteCoordinate wrappers into floats and MPPoint values, so callers never
 * handle the JSON shapes, while the package-private setters let the directions code replace any
 * part after reading.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One leg of a route, in the shape of a Google Directions leg: its distance, duration, ends and
 * steps.
 */
public class MPRouteLeg {

    @SerializedName("distance")
    private MPRouteProperty distance;

    @SerializedName("duration")
    private MPRouteProperty duration;

    @SerializedName("start_location")
    private MPRouteCoordinate startLocation;

    @SerializedName("end_location")
    private MPRouteCoordinate endLocation;

    /**
     * Starts as an empty list, so a leg read from JSON without "steps" still yields a list; the
     * constructor replaces it with the caller's list as given.
     */
    @SerializedName("steps")
    private List<MPRouteStep> steps = new ArrayList<>();

    /**
     * Set by the directions service: whether the leg runs on a venue graph.
     */
    private boolean indoor;

    /**
     * Set by the directions service: whether the leg came from the network rather than a cache.
     */
    private boolean fresh;

    /**
     * Used when Gson builds the leg, leaving distance, duration and both ends null until the JSON
     * or the setters fill them.
     */
    MPRouteLeg() {
    }

    /**
     * @param distance in metres
     * @param duration in seconds
     */
    MPRouteLeg(float distance, float duration, MPPoint start, MPPoint end, List<MPRouteStep> steps) {
        // Only the numeric value is kept; text and time zone stay null for a leg built from
        // numbers.
        this.distance = new MPRouteProperty(distance, null, null);
        this.duration = new MPRouteProperty(duration, null, null);
        startLocation = new MPRouteCoordinate(start);
        endLocation = new MPRouteCoordinate(end);
        this.steps = steps;
    }

    public List<MPRouteStep> getSteps() {
        return steps;
    }

    /**
     * @return the distance in metres
     */
    public float getDistance() {
        return distance.getValue();
    }

    void setDistance(MPRouteProperty distance) {
        this.distance = distance;
    }

    /**
     * @return the duration in seconds
     */
    public float getDuration() {
        return duration.getValue();
    }

    void setDuration(MPRouteProperty duration) {
        this.duration = duration;
    }

    public MPPoint getStartPoint() {
        return startLocation.toPoint();
    }

    public MPPoint getEndPoint() {
        return endLocation.toPoint();
    }

    void setStartCoordinate(MPRouteCoordinate startLocation) {
        this.startLocation = startLocation;
    }

    void setEndCoordinate(MPRouteCoordinate endLocation) {
        this.endLocation = endLocation;
    }

    void setIndoor(boolean indoor) {
        this.indoor = indoor;
    }

    void setFresh(boolean fresh) {
        this.fresh = fresh;
    }
}
