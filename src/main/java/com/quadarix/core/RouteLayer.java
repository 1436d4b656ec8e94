/*
 * Holds one route layer record that Gson fills from JSON, each field bound to the key named in its
 * @SerializedName; only the geometry and the room id list have getters.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;

final class RouteLayer
{
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    public final MPPolygonGeometry getGeometry() {
        return geometry;
    }

    /**
     * The JSON key "id" fills this field, not a key named after it.
     */
    @SerializedName("id")
    private String locationId;

    @SerializedName("venueId")
    private String venueId;

    @SerializedName("buildingId")
    private String buildingId;

    @SerializedName("graphId")
    private String graphId;

    @SerializedName("administrativeId")
    private String administrativeId;

    @SerializedName("geometry")
    private MPPolygonGeometry geometry;

    /**
     * A boxed Integer rather than an int, so a key missing from the JSON leaves null instead of
     * zero.
     */
    @SerializedName("floorIndex")
    private Integer floorIndex;

    @SerializedName("type")
    private Integer type;

    @SerializedName("context")
    private String context;

    @SerializedName("roomIdList")
    private List<String> roomIds;

    @SerializedName("fields")
    private HashMap<String, Object> fields;

    public final List<String> getRoomIds()
    {
        return roomIds;
    }
}
