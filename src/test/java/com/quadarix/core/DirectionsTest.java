/*
 * Tests MPDirectionsService, MPDirectionsRenderer and the offline route engine against the demo
 * graph and the recorded server requests. Most tests call createMap, then query, which sets a
 * route listener, queries and idles until a route or error arrives. They check the route with path
 * or highways, or the parameters the venue and Google directions servers received through
 * lastRequest. Offline mode forces the local graph solver; online, indoor routes come from the
 * venue server and outdoor ones from the Google directions endpoint on the same server. The last
 * tests call RouteSolver and RouteCalculator directly on small or edited graphs. load and destroy
 * reset offline mode, user roles and QuadaRix around every test.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;
import com.quadarix.core.errors.MIError;
import com.quadarix.googlemaps.MPMapConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

    // Rooms on the demo graph's nodes (room anchors), entrances and points outside the graph.
    private static final MPPoint AALBORG = new MPPoint(56.1502964, 10.2000806, 0);
    /**
     * Same position as AALBORG but on floor 10, so a route between them must change floors.
     */
    private static final MPPoint ODENSE = new MPPoint(56.1502964, 10.2000806, 10);
    private static final MPPoint TOILET = new MPPoint(56.1503953, 10.2002419, 0);
    private static final MPPoint RECEPTION = new MPPoint(56.1500988, 10.2004032, 0);
    private static final MPPoint CANTEEN = new MPPoint(56.1503503, 10.2006451, 0);
    private static final String MAIN_ENTRANCE = "56.1500000,10.2004032,0";
    private static final String NORTH_ENTRANCE = "56.1504500,10.2002419,0";
    /**
     * Two-argument MPPoints carry no floor and lie outside the building, so routes to them need an
     * outdoor leg.
     */
    private static final MPPoint SOUTH = new MPPoint(56.1490, 10.2004);
    private static final MPPoint FIELD = new MPPoint(56.1480, 10.2000);
    private static final MPPoint LAKE = new MPPoint(56.1470, 10.2050);

    private GoogleMap map;
    private MapControl mapControl;

    @Before
    public void load() {
        assertNull(DemoSolution.load(DemoSolution.KEY));
    }

    @After
    public void destroy() {
        // Offline mode and user roles are global, so they are reset before destroy to keep them
        // from reaching the next test.
        QuadaRix.setOfflineMode(false);
        UserRoleStore.getInstance().setUserRoles(new ArrayList<>());
        QuadaRix.destroy();
    }

    @Test
    public void offlineRouteBetweenFloorsFollowsTheGraph() {
        createMap();
        QuadaRix.setOfflineMode(true);

        // Offline mode is set after createMap, so map creation still runs online and only the
        // route itself comes from the local graph.
        MPRoute route = query(new MPDirectionsService(), AALBORG, ODENSE);

        // Aalborg, the corridor node, the stairs on floor 0; up the stairs; the corridor on floor
        // 10, Odense.
        assertEquals(2, route.getLegs().size());
        MPRouteLeg ground = route.getLegs().get(0);
        MPRouteLeg first = route.getLegs().get(1);
        // The leg on floor 0 ends at the stairs node, and the second leg starts at that same point
        // before climbing to floor 10.
        assertEquals(Arrays.asList("56.1502964,10.2000806,0", "56.1502246,10.2000806,0", "56.1501617,10.2000806,0"), path(ground));
        assertEquals(Arrays.asList("56.1501617,10.2000806,0", "56.1501617,10.2000806,10", "56.1502246,10.2000806,10",
                "56.1502964,10.2000806,10"), path(first));
        // The first step of the floor-10 leg is the climb itself.
        assertEquals("steps", first.getSteps().get(0).getHighway());
        // The edges' lengths: 8 + 7 m to the stairs, 8 m of stairs, 7 + 8 m to Odense.
        assertEquals(15, ground.getDistance(), 0);
        // 8 + 7 + 8 = 23, because the stair edge counts towards the second leg; the ground leg is
        // 8 + 7 = 15.
        assertEquals(23, first.getDistance(), 0);
        assertEquals(23, first.getSteps().get(0).getDistance() + first.getSteps().get(1).getDistance(), 0.01);
        assertTrue(first.getDuration() > 0);
    }

    @Test
    public void stairsGiveWayToTheElevatorWhenAvoidedOrBlockedForTheUsersRole() {
        createMap();
        // With the role-visitor role the stairs are blocked, so the offline solver takes the
        // elevator.
        applyUserRoles("role-visitor");
        QuadaRix.setOfflineMode(true);
        MPDirectionsService service = new MPDirectionsService();

        assertEquals(Arrays.asList("footway", "elevator"), highways(query(service, AALBORG, ODENSE)));

        UserRoleStore.getInstance().setUserRoles(new ArrayList<>());
        // With no role but steps avoided, the same route through the elevator results.
        service.addAvoidWayType("steps");
        assertEquals(Arrays.asList("footway", "elevator"), highways(query(service, AALBORG, ODENSE)));
    }

    @Test
    public void onlineRouteComesFromTheVenueDirectionsServer() {
        createMap();

        MPRoute route = query(new MPDirectionsService(), AALBORG, ODENSE);

        HttpUrl url = lastRequest("/demo/api/directions/demo-graph");
        // The venue server receives coordinates with eight decimals and the floor as a third
        // field.
        assertEquals("56.15029640,10.20008060,0", url.queryParameter("origin"));
        assertEquals("56.15029640,10.20008060,10", url.queryParameter("destination"));
        assertEquals(1, route.getLegs().size());
        // One leg straight from origin to destination, as the venue server's reply has it.
        assertEquals(Arrays.asList("56.1502964,10.2000806,0", "56.1502964,10.2000806,10"), path(route.getLegs().get(0)));
    }

    @Test
    public void outdoorRouteComesFromGooglesDirections() {
        createMap();

        MPRoute route = query(new MPDirectionsService(), FIELD, LAKE);

        HttpUrl url = lastRequest("/maps/api/directions/json");
        // Outdoor requests carry only latitude and longitude, without a floor.
        assertEquals("56.14800000,10.20000000", url.queryParameter("origin"));
        assertEquals("56.14700000,10.20500000", url.queryParameter("destination"));
        assertEquals(Arrays.asList("56.1480000,10.2000000,0", "56.1470000,10.2050000,0"), path(route.getLegs().get(0)));
        // The reply's leg distance, allowing a difference of one.
        assertEquals(329, route.getLegs().get(0).getDistance(), 1);
    }

    @Test
    public void roomToOutdoorPointJoinsIndoorAndOutdoorLegsAtTheEntrance() {
        createMap();

        MPRoute route = query(new MPDirectionsService(), RECEPTION, FIELD);

        // Walking: the indoor leg and the outdoor leg are joined into one, seamed at the entrance
        // (the main entrance: the reception is beside it).
        assertEquals(1, route.getLegs().size());
        List<MPRouteStep> steps = route.getLegs().get(0).getSteps();
        assertEquals(2, steps.size());
        // The indoor step ends exactly on the main entrance node.
        assertEquals(Arrays.asList("56.1500988,10.2004032,0", MAIN_ENTRANCE), path(steps.get(0)));
        // The outdoor step starts where the Google reply begins, at 10.2004000 and not the
        // entrance's 10.2004032, while the request's origin carried the entrance's full
        // coordinates.
        assertEquals(Arrays.asList("56.1500000,10.2004000,0", "56.1480000,10.2000000,0"), path(steps.get(1)));
        assertEquals("56.15000000,10.20040320", lastRequest("/maps/api/directions/json").queryParameter("origin"));
    }

    @Test
    public void outdoorPointToRoomEntersWhereIndoorPlusOutdoorTimeIsLeast() {
        createMap();

        // The main entrance is nearer the start, the north entrance much nearer the toilet.
        MPRoute route = query(new MPDirectionsService(), SOUTH, TOILET);

        // The outdoor leg's destination is the north entrance, which shows that the choice weighed
        // the indoor part as well and did not simply take the entrance nearest the start.
        assertEquals("56.15045000,10.20024190", lastRequest("/maps/api/directions/json").queryParameter("destination"));
        List<MPRouteStep> steps = route.getLegs().get(0).getSteps();
        assertEquals(Arrays.asList(NORTH_ENTRANCE, "56.1503953,10.2002419,0"), path(steps.get(steps.size() - 1)));
    }

    @Test
    public void getMatrixGivesTheVenueMatrixFromEachOriginToEachTarget() {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // getMatrix needs no map control: two origins and one target give two rows of one element
        // each.
        new MPDirectionsService().getMatrix(Arrays.asList(AALBORG, RECEPTION), Collections.singletonList(CANTEEN), "demo-graph",
                (matrix, error) -> result.set(new Object[]{matrix, error}));
        DemoSolution.idleUntil(() -> result.get() != null);

        assertNull(result.get()[1]);
        List<MPDistanceMatrixResponse.Row> rows = ((MPDistanceMatrixResponse) result.get()[0]).getRows();
        assertEquals(2, rows.size());
        assertEquals(1, rows.get(0).getElements().size());
        // The expected duration is the straight-line distance to the canteen divided by 1.4,
        // within one.
        assertEquals(AALBORG.distanceTo(CANTEEN) / 1.4, rows.get(0).getElements().get(0).getDuration(), 1);
        assertEquals(RECEPTION.distanceTo(CANTEEN) / 1.4, rows.get(1).getElements().get(0).getDuration(), 1);
    }

    @Test
    public void settingsReachTheVenueAndGoogleQueries() {
        createMap();
        applyUserRoles("role-staff");
        MPDirectionsService service = new MPDirectionsService();
        // The travel mode is sent in lower case to both servers.
        service.setTravelMode("TRANSIT");
        service.addAvoidWayType("ferries");
        service.addAvoidWayType("steps");
        Date arrival = new Date(System.currentTimeMillis() + 3_600_000);
        // With setIsDeparture(false) the time is sent as arrival_time. The venue server gets it in
        // milliseconds and Google in whole seconds (arrival.getTime() / 1000), and departure_time
        // is left out.
        service.setTime(arrival);
        service.setIsDeparture(false);

        query(service, AALBORG, ODENSE);
        HttpUrl venue = lastRequest("/demo/api/directions/demo-graph");
        assertEquals("transit", venue.queryParameter("mode"));
        assertEquals("ferries,steps", venue.queryParameter("avoid"));
        assertEquals("role-staff", venue.queryParameter("appUserRoleIds"));
        assertEquals(Long.toString(arrival.getTime()), venue.queryParameter("arrival_time"));

        query(service, FIELD, LAKE);
        HttpUrl google = lastRequest("/maps/api/directions/json");
        assertEquals("transit", google.queryParameter("mode"));
        // Only "ferries" goes to Google; "steps" is sent only to the venue server, together with
        // the role key.
        assertEquals("ferries", google.queryParameter("avoid"));
        assertEquals(Long.toString(arrival.getTime() / 1000), google.queryParameter("arrival_time"));
        assertNull(google.queryParameter("departure_time"));
    }

    @Test
    public void withoutMapControlARouteFailsWithError20() {
        AtomicReference<MIError> error = new AtomicReference<>();
        MPDirectionsService service = new MPDirectionsService();
        service.setRouteResultListener((route, e) -> error.set(e));
        // No createMap here, so the query has no MapControl and must fail through the listener.
        service.query(AALBORG, ODENSE);
        DemoSolution.idleUntil(() -> error.get() != null);

        assertEquals(20, error.get().code);
    }

    @Test
    public void rendererDrawsOneLegAtATimeAndClears() {
        createMap();
        QuadaRix.setOfflineMode(true);
        MPRoute route = query(new MPDirectionsService(), AALBORG, ODENSE);
        MPDirectionsRenderer renderer = new MPDirectionsRenderer(mapControl);
        List<Integer> selected = new ArrayList<>();
        renderer.setOnLegSelectedListener(selected::add);

        renderer.setRoute(route);
        // idle() runs only the tasks that are already queued, which is enough for the renderer's
        // posted drawing.
        idle();
        // The first leg's three points on floor 0, with the start marker at Aalborg and the end
        // marker at the stairs.
        assertEquals(Arrays.asList("56.1502964,10.2000806", "56.1502246,10.2000806", "56.1501617,10.2000806"), routeLine());
        assertEquals("56.1502964,10.2000806", latLng(marker("START_MARKER").getPosition()));
        assertEquals("56.1501617,10.2000806", latLng(marker("END_MARKER").getPosition()));

        renderer.nextLeg();
        idle();
        // The stairs point appears twice because the climb changes only the floor, and routeLine
        // drops floors.
        assertEquals(Arrays.asList("56.1501617,10.2000806", "56.1501617,10.2000806", "56.1502246,10.2000806", "56.1502964,10.2000806"),
                routeLine());
        assertEquals("56.1502964,10.2000806", latLng(marker("END_MARKER").getPosition()));
        // setRoute selects leg 0, and nextLeg then selects leg 1.
        assertEquals(Arrays.asList(0, 1), selected);

        renderer.clear();
        idle();
        assertEquals(Collections.emptyList(), map.getPolylines());
        // After clear, marker returns null instead of finding the start marker.
        assertNull(marker("START_MARKER"));
    }

    // --- Joining partial routes, failures reaching the listener, Google's request headers ---

    @Test
    public void aJoinThatFailsLeavesTheRouteLockFreeForOtherQueries() throws InterruptedException {
        createMap();
        MPDirectionsService service = new MPDirectionsService();
        // Hand-built replies fed straight into onRouteReady: an outdoor route without a graph id
        // and a venue route whose only leg has no steps.
        MPRoute outdoor = route(leg(step("WALKING", FIELD, LAKE)));
        MPRoute venueWithoutSteps = route(leg());

        Thread join = new Thread(() -> {
            // The outdoor part arrives first, so the venue part then tries to join with it and
            // throws inside onRouteReady.
            service.onRouteReady(outdoor, null, true);
            try {
                service.onRouteReady(venueWithoutSteps, "demo-graph", true);
            } catch (RuntimeException expected) {
                // a leg with no steps has no seam step to join
            }
        });
        join.start();
        // join.join ends only after the failed join has left onRouteReady; the following query
        // would time out in idleUntil if it could not get through.
        join.join();

        assertEquals(1, query(new MPDirectionsService(), RECEPTION, FIELD).getLegs().size());
    }

    @Test
    public void transitArrivalJoinFoldsTheVenueStepsIntoAnOutdoorStepWithoutSubSteps() {
        createMap();
        MPDirectionsService service = new MPDirectionsService();
        service.setTravelMode("TRANSIT");
        AtomicReference<MPRoute> joined = new AtomicReference<>();
        service.setRouteResultListener((route, error) -> joined.set(route));
        MPRoute venue = route(leg(step("WALKING", RECEPTION, CANTEEN), step("WALKING", CANTEEN, TOILET)));
        // A copy taken before the join, since the join may change the venue leg's own list.
        List<MPRouteStep> venueSteps = new ArrayList<>(venue.getLegs().get(0).getSteps());

        // The venue part arrives before the outdoor part here, which is the reverse of the order
        // in the lock test.
        service.onRouteReady(venue, "demo-graph", false);
        service.onRouteReady(route(leg(step("WALKING", SOUTH, RECEPTION))), null, false);
        DemoSolution.idleUntil(() -> joined.get() != null);

        // One walk from the start to the toilet: the outdoor step's place is taken by a walking
        // step whose sub-steps are the venue's.
        List<MPRouteStep> steps = joined.get().getLegs().get(0).getSteps();
        assertEquals(1, steps.size());
        // The transit result has one walking step whose sub-steps are the two venue steps in their
        // original order.
        assertEquals(venueSteps, steps.get(0).getSteps());
    }

    @Test
    public void outdoorRouteOfflineFailsWithAnError() {
        createMap();
        QuadaRix.setOfflineMode(true);

        // Offline, a route that needs Google's directions ends with error 3001 and no route.
        assertEquals(3001, failure(new MPDirectionsService(), FIELD, LAKE).code);
    }

    @Test
    public void unreachableGoogleServicesAnswerTheirListeners() {
        createMap();
        AtomicReference<Object[]> matrix = new AtomicReference<>();
        DemoSolution.server().setReachable(false);
        try {
            assertEquals(3001, failure(new MPDirectionsService(), FIELD, LAKE).code);

            // The distance matrix listener must also be called when the server refuses, with a
            // null response.
            mapControl.getMapProvider().getDistanceMatrixService().getMatrix(Collections.singletonList(FIELD),
                    Collections.singletonList(LAKE), (response, error) -> matrix.set(new Object[]{response, error}), false);
            DemoSolution.idleUntil(() -> matrix.get() != null);
            assertNull(matrix.get()[0]);
        } finally {
            // Restored in finally, because the server object is shared with the other tests
            // through DemoSolution.server().
            DemoSolution.server().setReachable(true);
        }
    }

    @Test
    public void googleRequestsCarryTheCertificatesFullSha1() {
        createMap();
        Application app = RuntimeEnvironment.getApplication();
        SigningInfo signing = new SigningInfo();
        // The SHA-1 of this certificate begins with a zero.
        shadowOf(signing).setSignatures(new Signature[]{new Signature("0b")});
        // Replaces the signing info that the package manager reports for the app, which the Google
        // requests read their certificate header from.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;

        query(new MPDirectionsService(), RECEPTION, FIELD);

        String sha1 = "067d5096f219c64b53bb1c7d5e3754285b565a47";
        // The header must keep the full 40-character hex digest, including its leading zero.
        assertEquals(sha1, lastRecorded("/maps/api/distancematrix/json").getHeader("X-Android-Cert"));
        // The same header goes on both Google requests that a room-to-outdoor route makes.
        assertEquals(sha1, lastRecorded("/maps/api/directions/json").getHeader("X-Android-Cert"));
    }

    @Test
    public void theVenueLegOfARoomToOutdoorRouteIsInTheAppsLanguage() {
        createMap();
        QuadaRix.setLanguage("da");
        AtomicBoolean synced = new AtomicBoolean();
        // synchronizeContent returns true when a sync starts; its listener then marks it done.
        assertTrue(QuadaRix.synchronizeContent(e -> synced.set(true)));
        DemoSolution.idleUntil(synced::get);
        assertEquals("da", QuadaRix.getLanguage());

        query(new MPDirectionsService(), RECEPTION, FIELD);

        // The venue leg of a mixed route carries the language that was set before the sync.
        assertEquals("da", lastRequest("/demo/api/directions/demo-graph").queryParameter("language"));
    }

    /** The route result's error; fails on a route. */
    private static MIError failure(MPDirectionsService service, MPPoint origin, MPPoint destination) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        service.setRouteResultListener((route, error) -> result.set(new Object[]{route, error}));
        service.query(origin, destination);
        DemoSolution.idleUntil(() -> result.get() != null);
        // A failure must not also deliver a route.
        assertNull(result.get()[0]);
        return (MIError) result.get()[1];
    }

    private static RecordedRequest lastRecorded(String path) {
        List<RecordedRequest> requests = DemoSolution.server().requests();
        // Collections.reverse works in place on the returned list, so the newest matching request
        // is found first.
        Collections.reverse(requests);
        for (RecordedRequest request : requests) {
            if (request.getPath().startsWith(path)) {
                return request;
            }
        }
        throw new AssertionError("no request to " + path);
    }

    /** A route of the given legs, read as the directions servers' replies are. */
    private static MPRoute route(String... legs) {
        // The legs pass through MPJsonParser just like a server reply, so the tests get real
        // MPRoute objects.
        return MPJsonParser.parse("{\"legs\":[" + String.join(",", legs) + "]}", MPRoute.class);
    }

    private static String leg(String... steps) {
        // Every leg has a distance of 10, a duration of 8 and both ends at 0,0; only the steps
        // differ between legs.
        return "{\"distance\":{\"value\":10},\"duration\":{\"value\":8},\"start_location\":{\"lat\":0,\"lng\":0},"
                + "\"end_location\":{\"lat\":0,\"lng\":0},\"steps\":[" + String.join(",", steps) + "]}";
    }

    private static String step(String travelMode, MPPoint from, MPPoint to) {
        // Locale.ROOT keeps the decimal point a dot whatever the default locale, so the JSON stays
        // valid.
        return String.format(Locale.ROOT, "{\"travel_mode\":\"%s\",\"geometry\":[{\"lat\":%.7f,\"lng\":%.7f},{\"lat\":%.7f,\"lng\":%.7f}]}",
                travelMode, from.getLat(), from.getLng(), to.getLat(), to.getLng());
    }

    // The offline route engine: the solver, the snapping of a point to the graph, the entrances.

    @Test
    public void solverFindsTheShortestPathWhenAQueuedNodeIsReachedByAShorterWay() {
        // S has corridors of 1, 5, 6 and 7 m to A, B, C and D; A-D and D-B are 1 m each. D, queued
        // at 7 m, is reached through A at 2 m, and B through D at 3 m, not 5.
        String graph = "{'graphId':'wing','nodeMapping':{'properties':['barrier','boundary','waittime'],'values':[[''],[],[]]},"
                + "'edgeMapping':{'properties':['distance','highway','context','waittime'],'values':[[],['footway'],['InsideBuilding'],[]]},"
                + "'nodeData':[[561500000,102000000,0,0,0,0],[561500090,102000000,0,0,0,0],[561500270,102000000,0,0,0,0],"
                + "[561499461,102000000,0,0,0,0],[561500180,102000000,0,0,0,0]],"
                + "'edgeData':[[[0,1],[1000,0,0,0]],[[0,2],[5000,0,0,0]],[[0,3],[6000,0,0,0]],[[0,4],[7000,0,0,0]],"
                + "[[1,4],[1000,0,0,0]],[[4,2],[1000,0,0,0]]]}";
        // Node ids follow nodeData order, and S, A, B, C, D are nodes 0 to 4. The edge values
        // 1000, 5000, 6000 and 7000 are the 1, 5, 6 and 7 m of the comment above. The path 0, 1,
        // 4, 2 costs 1 + 1 + 1 = 3 against 5 for the direct edge.
        RouteSolver.init(new GraphSet(new Graph[]{new Gson().fromJson(graph.replace('\'', '"'), Graph.class)}));

        List<Integer> nodes = new ArrayList<>();
        // A solver from node 0 in graph "wing" with no avoided way types, solving the shortest
        // path to node 2.
        for (MPNodeData node : new RouteSolver(0, "wing", new ArrayList<>(), null).findShortestPath(2)) {
            nodes.add(node.nodeId);
        }
        assertEquals(Arrays.asList(0, 1, 4, 2), nodes);
    }

    @Test
    public void aPointBesideANorthSouthCorridorSnapsToIt() {
        createMap();
        QuadaRix.setOfflineMode(true);

        // 4 m east of the corridor to the toilet, 5 m north of the hall's corridor.
        MPRoute route = query(new MPDirectionsService(), new MPPoint(56.1502695, 10.2003062, 0), TOILET);

        // The point snaps to the north–south corridor by keeping its latitude and taking the
        // corridor's longitude, so the route starts at 56.1502695,10.2002419.
        assertEquals(Arrays.asList("56.1502695,10.2002419,0", "56.1503953,10.2002419,0"), path(route.getLegs().get(0)));
    }

    @Test
    public void twoPointsNearTheSameNodeAreRoutedAlongTheCorridor() {
        createMap();
        QuadaRix.setOfflineMode(true);

        // 3 m north of the reception, on the corridor; both are nearest the reception's node.
        MPRoute route = query(new MPDirectionsService(), RECEPTION, new MPPoint(56.1501258, 10.2004032, 0));

        // Both points would snap to the same node, yet the route runs along the corridor between
        // them instead of through the node.
        assertEquals(Arrays.asList("56.1500988,10.2004032,0", "56.1501258,10.2004032,0"), path(route.getLegs().get(0)));
        // 56.1501258 − 56.1500988 = 0.000027° of latitude, which is about 3 m.
        assertEquals(3, route.getLegs().get(0).getDistance(), 0);
    }

    @Test
    public void entrancesForCarsIncludeOneForBicyclesAndCars() throws Exception {
        GraphSet graphs = new GraphSet(MPJsonParser.parse(
                new String(Files.readAllBytes(Paths.get("stubs/data/demo/graph.json")), StandardCharsets.UTF_8),
                new ShapeArrayStringToken().getType()));
        // The north entrance (node 22) serves bicycles and cars; the main entrance every mode.
        graphs.findGraph("demo-graph").getNodeData()[22][4] = 2 | 4;
        RouteCalculator calculator = new RouteCalculator();
        calculator.setGraphSet(graphs);

        List<String> names = new ArrayList<>();
        // For DRIVING both entrances qualify, listed with the main entrance first.
        for (NamedPoint entrance : calculator.findEntrances("demo-graph", "DRIVING")) {
            names.add(entrance.name);
        }
        assertEquals(Arrays.asList("Main entrance", "North entrance"), names);
    }

    /** Creates the map as the Flutter view does: a MapView's GoogleMap in an MPMapConfig. */
    private void createMap() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MapView view = new MapView(activity);
        activity.setContentView(view);
        AtomicReference<GoogleMap> googleMap = new AtomicReference<>();
        view.getMapAsync(googleMap::set);
        DemoSolution.idleUntil(() -> googleMap.get() != null);
        map = googleMap.get();
        AtomicReference<MapControl> control = new AtomicReference<>();
        // Unlike DemoMap, this uses the builder's defaults, without the user position or floor
        // selector.
        MapControl.create(new MPMapConfig.Builder(activity, map, "google-key", view).build(), (c, e) -> control.set(c));
        DemoSolution.idleUntil(() -> control.get() != null);
        mapControl = control.get();
    }

    private static void applyUserRoles(String key) {
        QuadaRix.applyUserRoles(Collections.singletonList(new Gson().fromJson("{\"key\":\"" + key + "\"}", MPUserRole.class)));
        // The role change is applied asynchronously, so the wait runs until QuadaRix reports ready
        // before a test routes with the new roles.
        DemoSolution.idleUntil(QuadaRix::isReady);
    }

    /** The route result's route, or its error as an AssertionError. */
    private static MPRoute query(MPDirectionsService service, MPPoint origin, MPPoint destination) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        service.setRouteResultListener((route, error) -> result.set(new Object[]{route, error}));
        service.query(origin, destination);
        DemoSolution.idleUntil(() -> result.get() != null);
        if (result.get()[1] != null) {
            // An error fails the test with the MIError as its message, so query is only for routes
            // expected to succeed.
            throw new AssertionError(result.get()[1]);
        }
        return (MPRoute) result.get()[0];
    }

    private static HttpUrl lastRequest(String path) {
        return lastRecorded(path).getRequestUrl();
    }

    /** The points a leg or step runs through, as lat,lng,floor. */
    private static List<String> path(Object legOrStep) {
        List<MPRouteStep> steps = legOrStep instanceof MPRouteLeg
                ? ((MPRouteLeg) legOrStep).getSteps() : Collections.singletonList((MPRouteStep) legOrStep);
        List<String> path = new ArrayList<>();
        for (MPRouteStep step : steps) {
            for (MPRouteCoordinate c : step.getGeometry()) {
                // %d prints the floor index, so the two stair points with the same latitude and
                // longitude still differ.
                String point = String.format(Locale.ROOT, "%.7f,%.7f,%d", c.latitude, c.longitude, c.getFloorIndex());
                // Only repeats in a row are dropped, where one step ends at the point the next
                // begins; a point revisited later stays.
                if (path.isEmpty() || !path.get(path.size() - 1).equals(point)) {
                    path.add(point);
                }
            }
        }
        return path;
    }

    /** The way types of a route's steps, each once, in order. */
    private static List<String> highways(MPRoute route) {
        List<String> highways = new ArrayList<>();
        for (MPRouteLeg leg : route.getLegs()) {
            for (MPRouteStep step : leg.getSteps()) {
                // Each way type is kept once, at its first position, so repeated footway steps
                // give one entry.
                if (!highways.contains(step.getHighway())) {
                    highways.add(step.getHighway());
                }
            }
        }
        return highways;
    }

    /** The points of the route line (under the animated one) as lat,lng. */
    private List<String> routeLine() {
        List<String> points = new ArrayList<>();
        for (Polyline polyline : map.getPolylines()) {
            // Only polylines at z-index 30500 count, which leaves out the other route line drawn
            // on the map.
            if (polyline.getZIndex() == 30500f) {
                for (LatLng point : polyline.getPoints()) {
                    points.add(latLng(point));
                }
            }
        }
        return points;
    }

    private static String latLng(LatLng point) {
        return String.format(Locale.ROOT, "%.7f,%.7f", point.latitude, point.longitude);
    }

    private Marker marker(String tag) {
        for (Marker marker : map.getMarkers()) {
            if (tag.equals(marker.getTag())) {
                return marker;
            }
        }
        // Returns null instead of throwing, so callers can check that a marker is gone.
        return null;
    }

    private static void idle() {
        // Unlike DemoSolution.idleUntil, this runs only the main looper's due tasks once, without
        // advancing time or waiting for background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
