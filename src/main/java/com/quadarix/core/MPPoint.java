/*
 * Represents a geographic point with an optional floor index and offers distance, bearing, URL
 * formatting and equality on it. A point made without a floor gets NO_FLOOR, which the GeoJSON
 * adapter leaves out when writing and restores when no third coordinate is present, so such a
 * point round-trips. The floor is fixed, while the position can be replaced through setLatLng,
 * which also changes equality and the hash code.
 */
package com.quadarix.core;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.quadarix.core.models.MPLatLng;

import java.lang.reflect.Type;

/**
 * A point on a floor. As GeoJSON: {"type":"Point","coordinates":[lng, lat, floorIndex]}.
 */
public class MPPoint extends MPGeometry {

    /**
     * The floor index of a point made without one. It is left out of the GeoJSON, and a reverse
     * geocode of such a point matches every floor.
     */
    private static final int NO_FLOOR = Integer.MAX_VALUE;

    private MPLatLng latLng;
    private final int floorIndex;

    public MPPoint(double lat, double lng, double floorIndex) {
        this.latLng = new MPLatLng(lat, lng);
        // The cast cuts fractions towards zero, so 2.7 becomes 2 and -0.5 becomes 0.
        this.floorIndex = (int) floorIndex;
    }

    public MPPoint(double lat, double lng) {
        // NO_FLOOR passes through the double constructor; Integer.MAX_VALUE is exact as a double,
        // so the cast gives it back unchanged.
        this(lat, lng, NO_FLOOR);
    }

    public double getLat() {
        return latLng.getLat();
    }

    public double getLng() {
        return latLng.getLng();
    }

    @NonNull
    public MPLatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(@NonNull MPLatLng latLng) {
        this.latLng = latLng;
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    /**
     * @return the great-circle distance to the other point in metres; floors are not counted
     */
    public double distanceTo(@NonNull MPPoint other) {
        return GeoUtils.haversineDistance(latLng, other.latLng);
    }

    /**
     * @return the initial bearing towards the other point, in degrees clockwise from north
     */
    public double angleBetween(@NonNull MPPoint other) {
        // Initial-bearing formula on the sphere; atan2 returns -180 to 180 degrees, so a point due
        // east on the equator gives 90 and one due west gives -90 rather than 270.
        double lat1 = Math.toRadians(getLat());
        double lat2 = Math.toRadians(other.getLat());
        double dLng = Math.toRadians(other.getLng() - getLng());
        return Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)));
    }

    /**
     * @return "lat,lng,floor", as the venue services take a point
     */
    @NonNull
    public String toUrlParameter() {
        return FormatUtils.formatLatLngFloor(getLat(), getLng(), floorIndex);
    }

    /**
     * A point contains only itself.
     */
    @Override
    public boolean isInside(MPLatLng latLng) {
        // Exact MPLatLng equality, so only identical coordinates count; the floor is not compared
        // here.
        return this.latLng.equals(latLng);
    }

    @Override
    public float getArea() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MPPoint)) {
            return false;
        }
        MPPoint other = (MPPoint) o;
        // Floor and position must both match, so two points at one spot on different floors
        // differ, and a floorless point differs from one on floor 0.
        return floorIndex == other.floorIndex && latLng.equals(other.latLng);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal points always hash alike.
        return 31 * latLng.hashCode() + floorIndex;
    }

    /**
     * Reads and writes a GeoJSON point; a floor index comes as a third coordinate.
     */
    static final class GeoJSONFeatureAdapter implements JsonSerializer<MPPoint>, JsonDeserializer<MPPoint> {

        @Override
        public MPPoint deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonArray c = json.getAsJsonObject().getAsJsonArray("coordinates");
            // GeoJSON puts longitude first, so index 1 is the latitude; a two-element array yields
            // NO_FLOOR.
            return new MPPoint(c.get(1).getAsDouble(), c.get(0).getAsDouble(), c.size() > 2 ? c.get(2).getAsDouble() : NO_FLOOR);
        }

        @Override
        public JsonElement serialize(MPPoint src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray c = new JsonArray();
            c.add(src.getLng());
            c.add(src.getLat());
            // Leaving NO_FLOOR out lets a floorless point read back as floorless, for example as
            // [12.5, 55.7] with no third value.
            if (src.floorIndex != NO_FLOOR) {
                c.add(src.floorIndex);
            }
            JsonObject o = new JsonObject();
            o.addProperty("type", "Point");
            o.add("coordinates", c);
            return o;
        }
    }
}
