package com.quadarix.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;

final class RouteLayer
{
    /**
     * Source retention: the annotation is dropped when compiled and cannot be read by reflection.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    public final MPPolygonGeometry getGeometry() {
        return geometry;
    }

    /**
     * Bound to the JSON key "id", not "locationId".
     */
    @json.JsonField("id")
    private String locationId;

    @json.JsonField("venueId")
    private String venueId;

    @json.JsonField("buildingId")
    private String buildingId;

    @json.JsonField("graphId")
    private String graphId;

    @json.JsonField("administrativeId")
    private String administrativeId;

    @json.JsonField("geometry")
    private MPPolygonGeometry geometry;

    @json.JsonField("floorIndex")
    private Integer floorIndex;

    @json.JsonField("type")
    private Integer type;

    @json.JsonField("context")
    private String context;

    /**
     * Read from the JSON key "roomIdList".
     */
    @json.JsonField("roomIdList")
    private List<String> roomIds;

    @json.JsonField("fields")
    private HashMap<String, Object> fields;

    public final List<String> getRoomIds()
    {
        // Returns the stored list itself, so changes made by callers reach this object.
        return roomIds;
    }
}
