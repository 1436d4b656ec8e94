/*
 * Gson-filled floor record with no setters; getPosition combines the outline's centre with the
 * floor index.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A floor of a building: its id, its index (the floor number the map and the locations use) and
 * its outline.
 */
public class MPFloor {

    @SerializedName("id")
    private String id;

    @SerializedName("floorIndex")
    private int floorIndex;

    @SerializedName("geometry")
    private MPPolygonGeometry geometry;

    public String getFloorId() {
        return id;
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    public MPPolygonGeometry getGeometry() {
        return geometry;
    }

    /**
     * @return the centre of the floor's outline on this floor
     */
    public MPPoint getPosition() {
        // Requires geometry; a floor parsed without one throws NullPointerException here.
        MPPoint centre = geometry.getPosition();
        // A new point is built so that the centre carries this floor's index; for floor index 2
        // this gives (lat, lng, 2).
        return new MPPoint(centre.getLat(), centre.getLng(), floorIndex);
    }
}
