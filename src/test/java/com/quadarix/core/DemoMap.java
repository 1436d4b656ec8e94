package com.quadarix.core;

import static org.junit.Assert.assertNull;

import android.app.Activity;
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
        DemoSolution.idleUntil(() -> googleMap != null && mapView.getWidth() > 0);
    }

    /** Loads the demo solution and creates a MapControl on the map; waits for its first drawing. */
    static DemoMap ready() {
        assertNull(DemoSolution.load(DemoSolution.KEY));
        DemoMap map = new DemoMap();
        map.create();
        assertNull(map.error);
        map.idleUntil(() -> map.markerIds().contains("poi-coffee") && map.polygonIds().contains("room-aalborg"));
        return map;
    }

    /** MapControl.create with MapController's configuration; waits for the ready listener. */
    void create() {
        // MapController's start position, where the camera is when its MapControl is made.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(VENUE_CENTER, 19f));
        MapControl.create(new MPMapConfig.Builder(mapView.getContext(), googleMap, "google-key", mapView)
                .setShowUserPosition(true)
                .setShowFloorSelector(true).build(), (control, e) -> {
            mapControl = control;
            error = e;
            reported = true;
        });
        idleUntil(() -> reported);
    }

    void idleUntil(java.util.function.BooleanSupplier condition) {
        DemoSolution.idleUntil(condition);
    }

    /** The ids of the visible markers (location ids, or a cluster's id). */
    List<String> markerIds() {
        List<String> ids = new ArrayList<>();
        for (Marker marker : googleMap.getMarkers()) {
            if (marker.isVisible()) {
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
