/*
 * Represents a route point with a floor index, floor name and label, filled by Gson or built from
 * an MPPoint or raw values. Bearings are computed by turning both ends into MPPoints, so the same
 * initial-bearing formula applies and floors play no part.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;

/**
 * A point of a route on a floor. Read from {"lat", "lng"} plus, from the venue directions server,
 * "floor_index", "floor_name" and "label".
 */
public class MPRouteCoordinate {

    @SerializedName("lat")
    public double latitude;

    @SerializedName("lng")
    public double longitude;

    /**
     * Stays 0 when the JSON has no "floor_index", so a missing floor reads as floor 0.
     */
    @SerializedName("floor_index")
    private int floorIndex;

    @SerializedName("floor_name")
    private String floorName;

    @SerializedName("label")
    public String label;

    MPRouteCoordinate() {
    }

    MPRouteCoordinate(MPPoint point) {
        // A floorless MPPoint returns its NO_FLOOR value from getFloorIndex, and that value is
        // kept here unchanged.
        this(point.getLat(), point.getLng(), point.getFloorIndex());
    }

    MPRouteCoordinate(double lat, double lng, int floorIndex) {
        latitude = lat;
        longitude = lng;
        this.floorIndex = floorIndex;
    }

    public MPLatLng getLatLng() {
        // Returns a new MPLatLng built from the two doubles on each call.
        return new MPLatLng(latitude, longitude);
    }

    void setLat(double lat) {
        latitude = lat;
    }

    void setLng(double lng) {
        longitude = lng;
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    void setFloorIndex(int floorIndex) {
        this.floorIndex = floorIndex;
    }

    public String getFloorName() {
        return floorName;
    }

    void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    /**
     * @return the initial bearing towards the other coordinate, in degrees clockwise from north
     */
    double bearing(MPRouteCoordinate other) {
        // Both ends go through toPoint, which makes new MPPoints; the result runs from -180 to
        // 180, with west negative.
        return toPoint().angleBetween(other.toPoint());
    }

    MPPoint toPoint() {
        // The int floor widens to a double and MPPoint casts it back, so the index comes through
        // unchanged.
        return new MPPoint(latitude, longitude, floorIndex);
    }
}
