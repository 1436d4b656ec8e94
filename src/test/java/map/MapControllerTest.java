/*
 * Drives MapController through FlutterHost the way the Dart side would. Method calls go in through
 * host.call and come back as reply strings: "success <json>", "error <code> <message> <details>",
 * "notImplemented", or null once the handler is removed. Calls the controller sends to Dart are
 * collected in events by overriding onEvent. Before each test, start launches the host over the
 * stub data and waits for the MapView's GoogleMap. Most tests then call initialize, which waits
 * for the MapControl and mapContentReady and clears events. State is read back from the GoogleMap
 * itself: markers by tag, the selection polygon by z-index, and the route line by tag. until and
 * FlutterHost.settle advance the main looper, where all map and callback work runs.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;
import com.parkpnp.parkoffice.R;
import com.quadarix.core.MapControl;
import com.quadarix.core.QuadaRix;
import com.quadarix.core.errors.MIError;

import example.FlutterHost;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MapController as Flutter drives it: example.FlutterHost creates the view in a window, sends the
 * method calls as Dart does, taps the view and gives the device's location fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class MapControllerTest {

    /**
     * The onClick arguments as Gson writes them. They are compared as strings, so the key order
     * matters.
     */
    private static final String CANTEEN = "{\"locationId\":\"room-canteen\",\"locationName\":\"Canteen\"}";
    private static final String ODENSE = "{\"locationId\":\"room-odense\",\"locationName\":\"Meeting Room Odense\"}";
    /**
     * The canteen's point, which zoomToLocation also uses as the camera target at zoom 20.
     */
    private static final LatLng CANTEEN_ANCHOR = new LatLng(56.1503503, 10.2006451);
    private static final LatLng BUILDING_CENTRE = new LatLng(56.1502246, 10.2004032);

    /**
     * A copy-on-write list lets until's conditions and event iterate it while onEvent appends, and
     * lets tests call remove(0).
     */
    private final List<MethodCall> events = new CopyOnWriteArrayList<>();
    private final FlutterHost host = new FlutterHost() {
        @Override
        protected void onEvent(MethodCall call) {
            events.add(call);
        }
    };
    private MapController controller;
    private GoogleMap map;

    @Before
    public void start() throws Exception {
        // The start coordinates put the initial camera on BUILDING_CENTRE.
        controller = host.start(new File("stubs/data"), "demo", 56.1502246, 10.2004032);
        ((MapView) controller.getView()).getMapAsync(googleMap -> map = googleMap);
        until(() -> map != null);
    }

    @After
    public void destroy() {
        QuadaRix.destroy();
    }

    @Test
    public void initializeLoadsTheKeyAndSendsMapContentReady() {
        // The controller announces itself before any call, so that event is first in the list
        // before initialize.
        assertEquals("mapControllerInitialized", events.get(0).method);

        // The reply comes at once, while mapContentReady follows later on the looper.
        assertEquals("success \"success\"", host.call("initialize", "demo"));

        until(() -> event("mapContentReady") != null);
        assertTrue(QuadaRix.isReady());
    }

    @Test
    public void initializeWithAnUnknownKeyRepliesWithTheError() {
        String reply = host.call("initialize", "unknown-key");

        // Only the error code prefix and the details suffix are checked. The message between them
        // is left open.
        assertTrue(reply, reply.startsWith("error " + MIError.INVALID_API_KEY + " ") && reply.endsWith(" \"could not load solution\""));

        // Settling for 500 ms gives a stray mapContentReady time to arrive, so the assertNull is
        // meaningful.
        FlutterHost.settle(500);
        assertNull(event("mapContentReady"));
    }

    @Test
    public void selectLocationSelectsItOnItsFloorAndSendsOnClick() {
        initialize();

        assertEquals("success true", host.call("selectLocation", "room-odense"));

        assertEquals(ODENSE, json(event("onClick")));
        until(() -> mapControl().getCurrentFloorIndex() == 10 && selectionPolygon() != null);
        assertEquals("success \"success\"", host.call("deselect", null));
        until(() -> selectionPolygon() == null);
    }

    @Test
    public void tapsOnTheMapAndOnAMarkerSendOnClick() {
        initialize();

        // At zoom 17, a tap north of the campus yields one onClick with null arguments.
        userMovesCamera(CANTEEN_ANCHOR, 17f);
        tap(new LatLng(56.1507, 10.2006451));
        until(() -> events.size() == 1);
        // remove(0) empties the list, so the next size() == 1 wait is for the next tap only.
        assertNull("north of the campus", events.remove(0).arguments);

        // At zoom 19 the canteen's marker is shown. The tap is inside the room but away from the
        // marker, yet it still sends the canteen.
        userMovesCamera(CANTEEN_ANCHOR, 19f);
        until(() -> shownLocations().contains("room-canteen"));
        tap(new LatLng(56.1504000, 10.2005200));
        until(() -> events.size() == 1);
        assertEquals("in the canteen, away from its marker", CANTEEN, json(events.remove(0)));

        // That tap selected the canteen. The test waits for its polygon and marker before tapping
        // the marker, which sends the same onClick.
        until(() -> selectionPolygon() != null && shownLocations().contains("room-canteen"));
        tap(marker("room-canteen").getPosition());
        until(() -> events.size() == 1);
        assertEquals(CANTEEN, json(events.remove(0)));
    }

    @Test
    public void zoomToLocationMovesTheCameraToItsStoredPositionOrItsPointAndItsFloor() {
        initialize();

        // The camera moves before the reply, so target and zoom are asserted without waiting. The
        // floor change comes later.
        assertEquals("success true", host.call("zoomToLocation", "room-odense"));
        assertEquals(new LatLng(56.1502336, 10.2000806), map.getCameraPosition().target);
        assertEquals(21f, map.getCameraPosition().zoom, 0f);
        until(() -> mapControl().getCurrentFloorIndex() == 10);

        assertEquals("success true", host.call("zoomToLocation", "room-canteen"));
        assertEquals(CANTEEN_ANCHOR, map.getCameraPosition().target);
        assertEquals(20f, map.getCameraPosition().zoom, 0f);
        until(() -> mapControl().getCurrentFloorIndex() == 0);

        // An unknown id is a success reply with false, not an error.
        assertEquals("success false", host.call("zoomToLocation", "no-such-room"));
    }

    @Test
    public void applyFilterLeavesOnlyTheGivenLocationsOnTheMap() {
        initialize();

        assertEquals("success \"success\"", host.call("applyFilter", args("locationIDs", Arrays.asList("room-aalborg", "room-canteen"), "showArea", false)));

        // shownLocations sorts its ids, so a list in alphabetical order compares equal.
        until(() -> shownLocations().equals(Arrays.asList("room-aalborg", "room-canteen")));
        assertEquals("error 1 Some or all parameters are null null", host.call("applyFilter", args("locationIDs", Arrays.asList("room-aalborg"))));
    }

    @Test
    public void setDisplayRulesShowsTheAppsIconsFromZoom14AndClearDisplayRulesResetsThem() {
        initialize();
        // The centre pixel of each drawable is used as a fingerprint to compare against the marker
        // icons.
        int available = centre(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.available_marker));
        int occupied = centre(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.occupied_marker));

        assertEquals("success \"success\"", host.call("setDisplayRules", args("locationIDs", Arrays.asList("room-aalborg"), "available", true)));
        assertEquals("success \"success\"", host.call("setDisplayRules", args("locationIDs", Arrays.asList("room-canteen"), "available", false)));
        // The rules are applied on the looper. The test waits until the canteen's rule starts at
        // zoom 14, then moves the camera to 14.5, just above it.
        until(() -> Float.valueOf(14f).equals(QuadaRix.getDisplayRule(QuadaRix.getLocationById("room-canteen")).getZoomFrom()));
        userMovesCamera(BUILDING_CENTRE, 14.5f);

        until(() -> shownLocations().equals(Arrays.asList("room-aalborg", "room-canteen")));
        assertEquals(available, centre(marker("room-aalborg").getIcon().getBitmap()));
        assertEquals(occupied, centre(marker("room-canteen").getIcon().getBitmap()));

        assertEquals("success \"success\"", host.call("clearDisplayRules", null));
        // A new zoom, 14.6, makes a fresh camera move so the listeners run again. After the clear,
        // no location markers show at this zoom.
        userMovesCamera(BUILDING_CENTRE, 14.6f);
        until(() -> shownLocations().isEmpty());
    }

    @Test
    public void renderRouteRepliesAtOnceThenOnRouteCreatedAndTheLegsFollow() {
        initialize();

        // From the road south of the building, driving, to a room on the first floor: the
        // drive to the entrance and the way inside.
        assertEquals("success \"Route Created\"", host.call("renderRoute",
                args("latitude", 56.1490, "longitude", 10.2004, "floorIndex", 0.0, "locationId", "room-odense")));
        // The reply comes before the route is computed, so onRouteCreated has not been sent yet.
        assertNull(event("onRouteCreated"));

        until(() -> event("onRouteCreated") != null);
        // activeIndex arrives as a floating-point value, so Gson writes 0.0. The two legs are the
        // drive and the way inside.
        assertEquals("{\"activeIndex\":0.0,\"legs\":2}", json(event("onRouteCreated")));
        until(() -> routeLine() != null);
        // The first leg starts at the given origin, written to 7 decimals by text.
        assertEquals("56.1490000,10.2004000", text(routeLine().get(0)));
        host.call("nextLeg", null);
        // nextLeg shows the second leg, whose line ends at 56.1502964, 10.2000806. previousLeg
        // brings back the leg that starts at the origin.
        until(() -> text(last(routeLine())).equals("56.1502964,10.2000806"));
        host.call("previousLeg", null);
        until(() -> text(routeLine().get(0)).equals("56.1490000,10.2004000"));
        assertEquals("success \"success\"", host.call("clearRoute", null));
        until(() -> routeLine() == null);
    }

    @Test
    public void navigateShowsTheDevicesFixesAndGetLatestPositionGivesTheLast() {
        initialize();
        // Before any fix, the reply is error 404 with the details "try again later".
        assertEquals("error 404 No position available \"try again later\"", host.call("getLatestPosition", null));

        assertEquals("success \"success\"", host.call("navigate", null));
        host.position(56.1501, 10.2004);

        // The position marker carries the tag "-<MIBD>-" and moves to the fix.
        until(() -> marker("-<MIBD>-") != null && marker("-<MIBD>-").getPosition().equals(new LatLng(56.1501, 10.2004)));
        assertEquals("success {\"latitude\":56.1501,\"longitude\":10.2004,\"floorIndex\":0.0}", host.call("getLatestPosition", null));

        assertEquals("success \"success\"", host.call("stopNavigate", null));
        // After stopNavigate, new fixes leave the latest position at 56.1501. The 200 ms settle
        // gives a delivered fix time to land.
        host.position(56.1502, 10.2005);
        FlutterHost.settle(200);
        assertTrue(host.call("getLatestPosition", null).contains("\"latitude\":56.1501,"));

        // togglePositioning true takes fixes again (56.1503 is recorded), and false stops them
        // (56.1502 is ignored).
        assertEquals("success \"success\"", host.call("togglePositioning", true));
        host.position(56.1503, 10.2006);
        FlutterHost.settle(200);
        assertTrue(host.call("getLatestPosition", null).contains("\"latitude\":56.1503,"));
        assertEquals("success \"success\"", host.call("togglePositioning", false));
        host.position(56.1502, 10.2005);
        FlutterHost.settle(200);
        assertTrue(host.call("getLatestPosition", null).contains("\"latitude\":56.1503,"));
    }

    @Test
    public void getLocationsByExternalIdsGivesNameIdAndExternalId() {
        initialize();

        // An id with no location (9.99) is left out. Each entry gives name, id and external id in
        // that order.
        assertEquals("success [{\"locationName\":\"Meeting Room Aalborg\",\"locationId\":\"room-aalborg\",\"externalId\":\"0.02\"},"
                        + "{\"locationName\":\"Meeting Room Odense\",\"locationId\":\"room-odense\",\"externalId\":\"1.01\"}]",
                host.call("getLocationsByExternalIds", Arrays.asList("0.02", "1.01", "9.99")));
    }

    @Test
    public void disposeDestroysTheMapAndRemovesTheHandler() {
        initialize();
        host.call("zoomToLocation", "room-canteen");
        // Waiting for markers first means the empty list after dispose shows that dispose removed
        // them.
        until(() -> !map.getMarkers().isEmpty());

        assertEquals("success true", host.call("dispose", null));
        FlutterHost.settle(200);

        assertTrue(map.getMarkers().isEmpty());
        // After dispose the method-call handler is gone, so the host gets no reply and returns
        // null.
        assertNull(host.call("selectLocation", "room-aalborg"));
        controller.dispose();
        assertFalse(QuadaRix.isReady());
    }

    @Test
    public void aViewDisposedBeforeItsMapIsReadyIsDestroyed() {
        Map<String, Object> start = args("quadarix_key", "demo", "googlemaps_key", "",
                "map_start_latitude", 56.1502246, "map_start_longitude", 10.2004032);
        // Built directly with the start arguments FlutterHost would pass, and disposed without
        // waiting for the map.
        MapController early = new MapController(RuntimeEnvironment.getApplication(), start, host);

        early.dispose();
        assertFalse(QuadaRix.isReady());
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        assertEquals("notImplemented", host.call("openDoor", null));
    }

    /** The user moves the map: the camera goes there and the map's listeners hear of it. */
    private void userMovesCamera(LatLng target, float zoom) {
        // moveCamera is instant, and the settle lets the camera listeners run.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        FlutterHost.settle(200);
    }

    private void tap(LatLng point) {
        // The projection turns the point into a pixel of the view, so the tap goes through the
        // view's touch handling as a user's would.
        Point pixel = map.getProjection().toScreenLocation(point);
        host.tap(pixel.x, pixel.y);
    }

    private Marker marker(String tag) {
        for (Marker marker : map.getMarkers()) {
            if (tag.equals(marker.getTag())) {
                return marker;
            }
        }
        return null;
    }

    /** The ids of the locations whose markers are shown, sorted. */
    private List<String> shownLocations() {
        List<String> ids = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Only visible markers whose String tag is a known location id count, so the position
            // marker and the route's markers are left out.
            if (marker.isVisible() && marker.getTag() instanceof String && QuadaRix.getLocationById((String) marker.getTag()) != null) {
                ids.add((String) marker.getTag());
            }
        }
        // A null comparator sorts by the strings' natural order.
        ids.sort(null);
        return ids;
    }

    private Polygon selectionPolygon() {
        for (Polygon polygon : map.getPolygons()) {
            // The selection polygon is found by its z-index of 20000.
            if (polygon.getZIndex() == 20000f) {
                return polygon;
            }
        }
        return null;
    }

    /** The points of the route's line, or null when none is drawn. */
    private List<LatLng> routeLine() {
        for (Polyline polyline : map.getPolylines()) {
            // The route line is the polyline tagged ".".
            if (".".equals(polyline.getTag())) {
                return polyline.getPoints();
            }
        }
        return null;
    }

    private static LatLng last(List<LatLng> points) {
        return points.get(points.size() - 1);
    }

    private static String text(LatLng point) {
        // Seven decimals in Locale.ROOT give a fixed decimal point and hide rounding noise in the
        // comparisons.
        return String.format(Locale.ROOT, "%.7f,%.7f", point.latitude, point.longitude);
    }

    private static int centre(Bitmap bitmap) {
        // Integer division picks the middle pixel: for a 49 by 49 bitmap that is (24, 24).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** A map argument as Dart's codec gives it. */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        // The arguments are read in key and value pairs. An odd count throws at keysAndValues[i +
        // 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return args;
    }

    private static String json(MethodCall call) {
        return new Gson().toJson(call.arguments);
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses.
            Field field = o.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends initialize as Dart does and waits for the map control and its first location markers. */
    private void initialize() {
        assertEquals("success \"success\"", host.call("initialize", "demo"));
        until(() -> mapControl() != null && event("mapContentReady") != null);
        // Clearing events means tests see only what follows, such as the size() == 1 waits in the
        // tap test.
        events.clear();
    }

    private MapControl mapControl() {
        // Read by reflection from MapController's private field. It is null until
        // MapControl.create has called back.
        return (MapControl) field(controller, "mapControl");
    }

    private MethodCall event(String method) {
        MethodCall found = null;
        for (MethodCall call : events) {
            if (call.method.equals(method)) {
                // The loop keeps overwriting found, so the last matching event wins.
                found = call;
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    private static void until(BooleanSupplier condition) {
        // The deadline is in wall-clock time, while each pass settles the looper for 20 ms.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            FlutterHost.settle(20);
        }
    }
}
