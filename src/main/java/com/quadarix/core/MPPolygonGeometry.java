/*
 * Stores a polygon as arrays of rings, the outer ring at index 0 and the holes after it, and
 * answers containment, area, bounds and centre from them. The area is computed once in the
 * constructor as the outer ring's spherical area minus each hole's, and containment uses even-odd
 * ray casting on the outer ring and then on each hole. readRings and writeRings convert between
 * GeoJSON [lng, lat] arrays and the ring arrays, and the multipolygon adapter uses them too.
 * toMIPolygon builds new coordinate lists, while getGmsPath wraps the ring arrays themselves.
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
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;
import com.mapspeople.micommon.MIPath;
import com.mapspeople.micommon.MIPolygon;
import com.quadarix.core.models.MPLatLng;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A polygon: an outer ring followed by its holes. As GeoJSON:
 * {"type":"Polygon","coordinates":[[[lng, lat], ...], ...]}.
 */
public class MPPolygonGeometry extends MPGeometry {

    /**
     * The rings, the outer one first.
     */
    final MPLatLng[][] mCoordinates;
    private final float area;

    MPPolygonGeometry(@NonNull MPLatLng[][] coordinates) {
        mCoordinates = coordinates;
        double a = 0;
        for (int i = 0; i < coordinates.length; i++) {
            // Holes are subtracted; ringArea drops the sign with Math.abs, so ring winding does
            // not matter, and an outer ring of 500 m² with a 100 m² hole gives 400.
            a += i == 0 ? ringArea(coordinates[i]) : -ringArea(coordinates[i]);
        }
        area = (float) a;
    }

    /**
     * Inside the outer ring and in none of the holes.
     */
    @Override
    public boolean isInside(MPLatLng latLng) {
        // An empty polygon contains nothing, and the holes are only checked for points inside the
        // outer ring.
        if (mCoordinates.length == 0 || !ringContains(mCoordinates[0], latLng)) {
            return false;
        }
        // A point inside any hole is outside the polygon; a point exactly on a ring's edge may
        // count either way, as the crossing test uses strict comparisons.
        for (int i = 1; i < mCoordinates.length; i++) {
            if (ringContains(mCoordinates[i], latLng)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the area in square metres, holes taken out
     */
    @Override
    public float getArea() {
        return area;
    }

    /**
     * The area of the polygon around a point, which for a single polygon is its whole area.
     */
    public float areaAround(MPLatLng latLng) {
        // Gives the same answer as getArea, so it can be asked the same way as
        // MPMultiPolygonGeometry.areaAround; the point is not checked.
        return area;
    }

    /**
     * @return the bounds of the outer ring, or null if the polygon has no coordinates
     */
    MICoordinateBounds getCoordinateBounds() {
        // A polygon with no rings or an empty outer ring has no bounds; holes never widen the
        // bounds.
        if (mCoordinates.length == 0 || mCoordinates[0].length == 0) {
            return null;
        }
        // Starting from the infinities lets the first point set all four edges.
        double south = Double.POSITIVE_INFINITY, west = Double.POSITIVE_INFINITY;
        double north = Double.NEGATIVE_INFINITY, east = Double.NEGATIVE_INFINITY;
        for (MPLatLng p : mCoordinates[0]) {
            south = Math.min(south, p.getLat());
            north = Math.max(north, p.getLat());
            west = Math.min(west, p.getLng());
            east = Math.max(east, p.getLng());
        }
        return new MICoordinateBounds(new MICoordinate(south, west), new MICoordinate(north, east));
    }

    /**
     * @return the centre of the bounds (with no floor), or null if the polygon has no coordinates
     */
    public MPPoint getPosition() {
        MICoordinateBounds bounds = getCoordinateBounds();
        if (bounds == null) {
            return null;
        }
        // The centre of the bounding box, not of the area: corners (55.0, 12.0) and (55.2, 12.4)
        // give (55.1, 12.2). The point has no floor.
        return new MPPoint((bounds.getSouthwest().getLat() + bounds.getNortheast().getLat()) / 2,
                (bounds.getSouthwest().getLng() + bounds.getNortheast().getLng()) / 2);
    }

    /**
     * @return the rings, the outer one first
     */
    @NonNull
    public List<List<MPLatLng>> getGmsPath() {
        List<List<MPLatLng>> paths = new ArrayList<>(mCoordinates.length);
        for (MPLatLng[] ring : mCoordinates) {
            // Arrays.asList wraps the ring array rather than copying it, so each list is
            // fixed-size and shares its elements with mCoordinates.
            paths.add(Arrays.asList(ring));
        }
        return paths;
    }

    /**
     * @return a new MIPolygon with its own lists, which the caller may change
     */
    @NonNull
    MIPolygon toMIPolygon() {
        ArrayList<MIPath> holes = new ArrayList<>();
        for (int i = 1; i < mCoordinates.length; i++) {
            holes.add(toMIPath(mCoordinates[i]));
        }
        // A polygon without rings becomes an MIPolygon with an empty outer path and no holes.
        return new MIPolygon(toMIPath(mCoordinates.length > 0 ? mCoordinates[0] : new MPLatLng[0]), holes);
    }

    private static MIPath toMIPath(MPLatLng[] ring) {
        ArrayList<MICoordinate> coordinates = new ArrayList<>(ring.length);
        for (MPLatLng p : ring) {
            coordinates.add(new MICoordinate(p.getLat(), p.getLng()));
        }
        return new MIPath(coordinates);
    }

    /**
     * Even-odd ray casting on longitude/latitude, which holds at the size of a venue.
     */
    private static boolean ringContains(MPLatLng[] ring, MPLatLng p) {
        boolean inside = false;
        // j trails i by one and starts at the last point, so every edge is tested, including the
        // closing one from the last point to the first; a ring that repeats its first point at the
        // end only adds a zero-length edge, which never counts.
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            double yi = ring[i].getLat(), yj = ring[j].getLat();
            // Only edges that cross the point's latitude count; the strict comparison on both ends
            // counts a vertex shared by two edges once and keeps yj - yi non-zero in the division
            // below.
            if ((yi > p.getLat()) != (yj > p.getLat())) {
                double xi = ring[i].getLng(), xj = ring[j].getLng();
                // Gets the longitude where the edge meets the point's latitude; a crossing east of
                // the point flips the parity. For the square 0..1 with the point (0.5, 0.5), only
                // the edge at longitude 1 lies east, giving one flip, so the point is inside.
                if (p.getLng() < (xj - xi) * (p.getLat() - yi) / (yj - yi) + xi) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    /**
     * The area of a ring on a spherical Earth, in square metres.
     */
    private static double ringArea(MPLatLng[] ring) {
        // Each edge adds its longitude step in radians times 2 plus the sines of its two end
        // latitudes; half of the absolute total times R squared is the area on the sphere.
        double sum = 0;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            sum += Math.toRadians(ring[i].getLng() - ring[j].getLng())
                    * (2 + Math.sin(Math.toRadians(ring[j].getLat())) + Math.sin(Math.toRadians(ring[i].getLat())));
        }
        return Math.abs(sum) * GeoUtils.EARTH_RADIUS_M * GeoUtils.EARTH_RADIUS_M / 2;
    }

    /**
     * Each point is [lng, lat], so index 1 is read as the latitude and any third value is ignored;
     * array sizes follow the JSON, so an empty ring becomes a zero-length array.
     */
    static MPLatLng[][] readRings(JsonArray rings) {
        MPLatLng[][] coordinates = new MPLatLng[rings.size()][];
        for (int i = 0; i < coordinates.length; i++) {
            JsonArray ring = rings.get(i).getAsJsonArray();
            coordinates[i] = new MPLatLng[ring.size()];
            for (int j = 0; j < ring.size(); j++) {
                JsonArray c = ring.get(j).getAsJsonArray();
                coordinates[i][j] = new MPLatLng(c.get(1).getAsDouble(), c.get(0).getAsDouble());
            }
        }
        return coordinates;
    }

    /**
     * Writes [lng, lat] pairs in the stored ring order without a floor, so a closing point is kept
     * or left out just as it was read.
     */
    static JsonArray writeRings(MPLatLng[][] coordinates) {
        JsonArray rings = new JsonArray();
        for (MPLatLng[] ring : coordinates) {
            JsonArray r = new JsonArray();
            for (MPLatLng p : ring) {
                JsonArray c = new JsonArray();
                c.add(p.getLng());
                c.add(p.getLat());
                r.add(c);
            }
            rings.add(r);
        }
        return rings;
    }

    /**
     * Reads and writes a GeoJSON polygon. Without "coordinates" the polygon is empty.
     */
    static final class GeoJSONFeatureAdapter implements JsonSerializer<MPPolygonGeometry>, JsonDeserializer<MPPolygonGeometry> {

        @Override
        public MPPolygonGeometry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonArray rings = json.getAsJsonObject().getAsJsonArray("coordinates");
            // A missing "coordinates" gives an empty polygon with zero area, no bounds and no
            // point inside.
            return new MPPolygonGeometry(rings == null ? new MPLatLng[0][] : readRings(rings));
        }

        @Override
        public JsonElement serialize(MPPolygonGeometry src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = new JsonObject();
            o.addProperty("type", "Polygon");
            o.add("coordinates", writeRings(src.mCoordinates));
            return o;
        }
    }
}
