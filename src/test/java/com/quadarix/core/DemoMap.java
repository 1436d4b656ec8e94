/*
 * Builds a GoogleMap inside a real Robolectric activity and attaches a MapControl to it for the
 * demo solution. Tests first call ready(), which loads the demo key, creates the map, runs
 * create() and idles until the MapControl listener has reported and the demo's coffee marker and
 * Aalborg room polygon are drawn. Afterwards tap sends touch events at a LatLng, and marker,
 * markerIds and polygonIds read back what is currently visible on the map. The mutable fields are
 * written from callbacks on the main looper and read by tests after idling.
 */
package com.quadarix.core;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.quadarix.core.errors.MIError;
import com.quadarix.googlemaps.MPMapConfig;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The demo solution on the stand-in Google map, set up the way MapController does it: a MapView in
 * an activity's window, getMapAsync, MPMapConfig.Builder(...).setShowUserPosition(true)
 * .setShowFloorSelector(true).build() and MapControl.create.
 */
final class DemoMap {

    /** The demo venue's anchor. */
    static final LatLng VENUE_CENTER = new LatLng(56.1502246, 10.2004032);

    /**
     * googleMap is set by getMapAsync's callback. mapControl, error and reported are set by
     * MapControl.create's listener, and reported is set even when control is null.
     */
    final MapView mapView;
    GoogleMap googleMap;
    MapControl mapControl;
    MIError error;
    boolean reported;

    /** A MapView in an activity's window, and its GoogleMap. */
    DemoMap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mapView = new MapView(activity);
        activity.setContentView(mapView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapView.getMapAsync(map -> googleMap = map);
        mapView.onCreate(null);
        // Waiting for a width above zero ensures the view has been laid out, so the projection
        // used by tap maps points onto real pixels.
        DemoSolution.idleUntil(() -> googleMap != null && mapView.getWidth() > 0);
    }

    /** Loads the demo solution and creates a MapControl on the map; waits for its first drawing. */
    static DemoMap ready() {
        assertNull(DemoSolution.load(DemoSolution.KEY));
        DemoMap map = new DemoMap();
        map.create();
        // reported, not mapControl, is the signal, so a failed create still ends the wait and then
        // fails the next assert with its error.
        map.idleUntil(() -> map.reported);
        assertNull(map.error);
        // A created control is not enough: the tests need the first drawing of markers and room
        // polygons on the map.
        map.idleUntil(() -> map.markerIds().contains("poi-coffee") && map.polygonIds().contains("room-aalborg"));
        return map;
    }

    /** MapControl.create with MapController's configuration; its listener sets mapControl, error and reported. */
    void create() {
        // MapController's start position, where the camera is when its MapControl is made.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(VENUE_CENTER, 19f));
        // The configuration turns on the user position and the floor selector.
        MapControl.create(new MPMapConfig.Builder(mapView.getContext(), googleMap, "google-key", mapView)
                .setShowUserPosition(true)
                .setShowFloorSelector(true).build(), (control, e) -> {
            mapControl = control;
            error = e;
            reported = true;
        });
    }

    void idleUntil(java.util.function.BooleanSupplier condition) {
        DemoSolution.idleUntil(condition);
    }

    /** A tap (touch down and up) on the map view at the point. */
    void tap(LatLng at) {
        Point p = googleMap.getProjection().toScreenLocation(at);
        long t = SystemClock.uptimeMillis();
        // Both events use the same down time t, and the up event comes 50 ms later at the same
        // pixel, so the gesture reads as a tap and not a drag.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /** The visible marker with the tag. */
    Marker marker(String tag) {
        for (Marker marker : googleMap.getMarkers()) {
            if (marker.isVisible() && tag.equals(marker.getTag())) {
                return marker;
            }
        }
        // Hidden markers are skipped, so a marker that exists but is not visible fails the test
        // with this error.
        throw new AssertionError("no marker " + tag);
    }

    /** The ids of the visible markers (location ids, or a cluster's id). */
    List<String> markerIds() {
        List<String> ids = new ArrayList<>();
        for (Marker marker : googleMap.getMarkers()) {
            if (marker.isVisible()) {
                // String.valueOf turns a marker without a tag into "null" instead of throwing.
                ids.add(String.valueOf(marker.getTag()));
            }
        }
        return ids;
    }

    /** The tags of the visible polygons. */
    List<String> polygonIds() {
        List<String> ids = new ArrayList<>();
        for (Polygon polygon : googleMap.getPolygons()) {
            if (polygon.isVisible()) {
                ids.add(String.valueOf(polygon.getTag()));
            }
        }
        return ids;
    }
}
