/*
 * Holds a list of polygons and answers geometry queries over them as one shape: a point is inside
 * if any polygon holds it, and the area is summed once at construction from each polygon's own
 * area. The nested adapter reads each element of the GeoJSON "coordinates" array as one polygon's
 * rings through MPPolygonGeometry.readRings, and writes them back through writeRings, so single
 * polygons and multipolygons share one ring format. The list is stored as given and handed out as
 * is by toMPPolygonGeometries, so the cached area matches the list only while callers leave it
 * unchanged.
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
import java.util.ArrayList;
import java.util.List;

/**
 * A set of polygons. As GeoJSON: {"type":"MultiPolygon","coordinates":[polygon coordinates, ...]}.
 */
public class MPMultiPolygonGeometry extends MPGeometry {

    private final List<MPPolygonGeometry> polygons;
    /**
     * Fixed in the constructor; an empty list gives 0, and overlaps between polygons are not
     * subtracted.
     */
    private final float area;

    MPMultiPolygonGeometry(@NonNull List<MPPolygonGeometry> polygons) {
        this.polygons = polygons;
        float a = 0;
        for (MPPolygonGeometry polygon : polygons) {
            a += polygon.getArea();
        }
        area = a;
    }

    @NonNull
    public List<MPPolygonGeometry> toMPPolygonGeometries() {
        return polygons;
    }

    /**
     * Inside any of the polygons.
     */
    @Override
    public boolean isInside(MPLatLng latLng) {
        // Stops at the first polygon that holds the point; an empty list gives false.
        for (MPPolygonGeometry polygon : polygons) {
            if (polygon.isInside(latLng)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the sum of the polygons' areas in square metres
     */
    @Override
    public float getArea() {
        return area;
    }

    /**
     * @return the area of the first polygon that holds the point, or the whole area if none does
     */
    public float areaAround(MPLatLng latLng) {
        // List order matters: where polygons overlap, the earlier one decides the result, and a
        // point outside all of them gets the total.
        for (MPPolygonGeometry polygon : polygons) {
            if (polygon.isInside(latLng)) {
                return polygon.getArea();
            }
        }
        return area;
    }

    /**
     * Reads and writes a GeoJSON multipolygon.
     */
    static final class GeoJSONFeatureAdapter implements JsonSerializer<MPMultiPolygonGeometry>, JsonDeserializer<MPMultiPolygonGeometry> {

        @Override
        public MPMultiPolygonGeometry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonArray coordinates = json.getAsJsonObject().getAsJsonArray("coordinates");
            List<MPPolygonGeometry> polygons = new ArrayList<>(coordinates.size());
            for (JsonElement rings : coordinates) {
                // Each element is one polygon's array of rings, so [[outer, hole], [outer]] yields
                // two polygons, the first with one hole.
                polygons.add(new MPPolygonGeometry(MPPolygonGeometry.readRings(rings.getAsJsonArray())));
            }
            return new MPMultiPolygonGeometry(polygons);
        }

        @Override
        public JsonElement serialize(MPMultiPolygonGeometry src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray coordinates = new JsonArray();
            for (MPPolygonGeometry polygon : src.polygons) {
                // Polygons are written in list order, so a read followed by a write keeps their
                // order; no floor index is ever written.
                coordinates.add(MPPolygonGeometry.writeRings(polygon.mCoordinates));
            }
            JsonObject o = new JsonObject();
            o.addProperty("type", "MultiPolygon");
            o.add("coordinates", coordinates);
            return o;
        }
    }
}
