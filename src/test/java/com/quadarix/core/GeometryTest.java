/*
 * Checks GeoJSON geometries read by MPJsonParser. roundTrip parses each string as MPGeometry,
 * requires the concrete class for its type, and requires the written JSON to equal the input and
 * to stay the same when parsed and written again. The parsed point, polygon and multipolygon are
 * then checked for their floor, containment, area and distance.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.quadarix.core.models.MPLatLng;

import org.junit.Test;

public class GeometryTest {

    /**
     * The third coordinate is the floor; GeoJSON gives longitude before latitude, so the MPPoint
     * built from it takes 55.6761 first.
     */
    private static final String POINT = "{\"type\":\"Point\",\"coordinates\":[12.5683,55.6761,2]}";
    // A 0.001 degree square on the equator with a 0.0002 degree square hole in its middle.
    private static final String POLYGON = "{\"type\":\"Polygon\",\"coordinates\":["
            + "[[0,0],[0.001,0],[0.001,0.001],[0,0.001],[0,0]],"
            + "[[0.0004,0.0004],[0.0004,0.0006],[0.0006,0.0006],[0.0006,0.0004],[0.0004,0.0004]]]}";
    /**
     * Two 0.001 degree squares with a 0.001 degree gap in longitude between them, so a point in
     * the gap lies in neither.
     */
    private static final String MULTI_POLYGON = "{\"type\":\"MultiPolygon\",\"coordinates\":["
            + "[[[0,0],[0.001,0],[0.001,0.001],[0,0.001],[0,0]]],"
            + "[[[0.002,0],[0.003,0],[0.003,0.001],[0.002,0.001],[0.002,0]]]]}";

    /**
     * Parsed as an MPGeometry, written back and parsed again, the geometry is unchanged.
     */
    private static MPGeometry roundTrip(String json, Class<? extends MPGeometry> expected) {
        MPGeometry geometry = MPJsonParser.parse(json, MPGeometry.class);
        assertEquals(expected, geometry.getClass());
        String written = MPJsonParser.toJson(geometry);
        // Comparing parsed JsonElements rather than strings ignores spacing and the order of keys
        // in the written JSON.
        assertEquals(JsonParser.parseString(json), JsonParser.parseString(written));
        // Writing the reparsed geometry must give the same JSON again, so the round trip is
        // stable.
        assertEquals(JsonParser.parseString(written), JsonParser.parseString(MPJsonParser.toJson(MPJsonParser.parse(written, MPGeometry.class))));
        return geometry;
    }

    @Test
    public void pointReadsAndWritesWithItsFloor() {
        MPPoint point = (MPPoint) roundTrip(POINT, MPPoint.class);
        assertEquals(new MPPoint(55.6761, 12.5683, 2), point);
    }

    @Test
    public void polygonWithHole() {
        MPPolygonGeometry polygon = (MPPolygonGeometry) roundTrip(POLYGON, MPPolygonGeometry.class);

        // MPLatLng takes latitude first: (0.0002, 0.0002) is inside the outer ring and outside the
        // hole, longitude 0.0012 lies east of the square, and (0.0005, 0.0005) lies in the hole.
        assertTrue(polygon.isInside(new MPLatLng(0.0002, 0.0002)));
        assertFalse(polygon.isInside(new MPLatLng(0.0002, 0.0012)));
        assertFalse(polygon.isInside(new MPLatLng(0.0005, 0.0005)));
        // One degree on the equator is 111195 m, so the square less its hole is 0.96 * 111.195^2 m².
        assertEquals(0.96 * 111.195 * 111.195, polygon.getArea(), 5);
    }

    @Test
    public void multiPolygonContainsWhatAnyOfItsPolygonsContains() {
        MPMultiPolygonGeometry multiPolygon = (MPMultiPolygonGeometry) roundTrip(MULTI_POLYGON, MPMultiPolygonGeometry.class);

        // Longitude 0.0025 lies in the second square; 0.0015 lies in the gap between the two
        // squares.
        assertTrue(multiPolygon.isInside(new MPLatLng(0.0005, 0.0025)));
        assertFalse(multiPolygon.isInside(new MPLatLng(0.0005, 0.0015)));
    }

    @Test
    public void distanceInMetres() {
        // London to Paris, about 343.5 km on the great circle.
        MPPoint london = new MPPoint(51.5074, -0.1278);
        MPPoint paris = new MPPoint(48.8566, 2.3522);
        // distanceTo gives metres, with 1 km allowed either way.
        assertEquals(343_500, london.distanceTo(paris), 1_000);
    }
}
