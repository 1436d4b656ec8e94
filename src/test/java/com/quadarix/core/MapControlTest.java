/*
 * Tests MapControl on a Robolectric Google map built by DemoMap. It covers drawing a floor as
 * markers, polygons and tile overlays, selection and filtering, taps, clustering, the floor
 * selector, camera moves and teardown. Each test gets a ready map from DemoMap.ready, acts through
 * mapControl, and waits with map.idleUntil until the markers, polygons or overlays on
 * map.googleMap show the change, because drawing happens in later render passes. Marker and
 * polygon ids are read back as the ids of the locations they were drawn for. Helpers find the
 * visible tile overlay, the selection outline and the cluster ground overlays. FloorSelector
 * records what MapControl tells a floor selector, so tests can check it and fire its listener by
 * hand.
 */
package com.quadarix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.gson.Gson;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPLatLngBounds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MapControlTest {

    /** Floor 10's locations with a marker or a polygon. */
    private static final List<String> FIRST_FLOOR = Arrays.asList("room-odense", "room-office-102",
            "room-library", "room-quiet", "area-stairs-10", "room-elevator-10", "poi-printer", "poi-water");

    @After
    public void destroy() {
        QuadaRix.destroy();
    }

    @Test
    public void createDrawsTheCurrentFloor() {
        // A fresh map shows floor 0 of building-hq, so floor 0's locations are drawn and none from
        // floor 10.
        DemoMap map = DemoMap.ready();

        assertNotNull(map.mapControl);
        assertEquals(0, map.mapControl.getCurrentFloorIndex());
        assertEquals("venue-demo", map.mapControl.getCurrentVenue().getId());
        assertEquals("building-hq", map.mapControl.getCurrentBuilding().getId());
        assertTrue(map.markerIds().containsAll(Arrays.asList("poi-coffee", "room-aalborg", "room-canteen")));
        assertTrue(map.polygonIds().containsAll(Arrays.asList("room-reception", "room-aalborg", "area-stairs-0")));
        for (String id : FIRST_FLOOR) {
            // Each floor-10 id must be neither a marker nor a polygon; the id is the failure
            // message.
            assertFalse(id, map.markerIds().contains(id) || map.polygonIds().contains(id));
        }
    }

    @Test
    public void createReportsWhyItCannotMakeTheMap() {
        DemoMap map = new DemoMap();
        // create runs before any load. The failing load that follows must reach its callback with
        // the same error code, and mapControl stays null.
        map.create();
        MIError loadError = DemoSolution.load("unknown-key");

        map.idleUntil(() -> map.reported);
        assertNull(map.mapControl);
        assertEquals(loadError.code, map.error.code);
    }

    @Test
    public void selectingALocationHighlightsItMovesTheCameraToItAndChangesToItsFloor() {
        DemoMap map = DemoMap.ready();
        MPLocation odense = QuadaRix.getLocationById("room-odense");
        List<MPLocation> selected = new ArrayList<>();
        // selected::add records every selection heard, so the check can require exactly one call,
        // with this location.
        map.mapControl.setOnLocationSelectedListener(selected::add);

        map.mapControl.selectLocation(odense, MPSelectionBehavior.DEFAULT);
        // The test waits for floor 10's marker and the selection outline, since the floor change
        // and the highlight are drawn in later passes.
        map.idleUntil(() -> map.markerIds().contains("room-odense") && selection(map) != null);

        assertEquals(Collections.singletonList(odense), selected);
        assertEquals(10, map.mapControl.getCurrentFloorIndex());
        // room-aalborg, on floor 0, is gone, which shows the floor really changed.
        assertFalse(map.markerIds().contains("room-aalborg"));
        assertInside(odense.getBounds(), map.googleMap.getCameraPosition().target);
        // The outline's first point is compared exactly, so it has to be drawn from room-odense's
        // own shape.
        assertEquals(new LatLng(56.1502515, 10.2), selection(map).getPoints().get(0));

        map.mapControl.deSelectLocation();
        // Deselecting must take the outline, the polygon at z-index 20000 or above, off the map.
        map.idleUntil(() -> selection(map) == null);
    }

    @Test
    public void selectingALocationOnTheCurrentFloorOpensItsInfoWindowAndDeselectingClosesIt() {
        DemoMap map = DemoMap.ready();
        Marker aalborg = map.marker("room-aalborg");

        // A render pass hides and shows every marker, which closes an open info window (and a
        // marker hidden for the moment opens none): the selection is made again until it holds.
        int[] tick = {0};
        map.idleUntil(() -> {
            // On every 25th check (tick 0, 25, 50 and so on) the selection is made again, so the
            // passes in between have time to show the window.
            if (tick[0]++ % 25 == 0) {
                map.mapControl.selectLocation("room-aalborg", MPSelectionBehavior.DEFAULT);
            }
            return aalborg.isInfoWindowShown();
        });

        map.mapControl.deSelectLocation();
        // Closing is checked at once, without waiting.
        assertFalse(aalborg.isInfoWindowShown());
    }

    @Test
    public void tapsOnAMarkerAndOnARoomReachTheListenersWithTheirLocation() {
        DemoMap map = DemoMap.ready();
        List<String> markerClicks = new ArrayList<>();
        List<String> mapClicks = new ArrayList<>();
        // Both listeners return true to mark the tap as handled; getLocation maps a tapped marker
        // back to its location.
        map.mapControl.setOnMarkerClickListener(marker -> {
            markerClicks.add(map.mapControl.getLocation(marker).getLocationId());
            return true;
        });
        map.mapControl.setOnMapClickListener((point, locations) -> {
            // The map click listener gets the locations under the point, and the first of them is
            // expected to be the room.
            mapClicks.add(locations.get(0).getLocationId());
            return true;
        });

        map.tap(map.marker("poi-coffee").getPosition());
        // A tap at the marker's own position has to reach the marker listener.
        map.idleUntil(() -> !markerClicks.isEmpty());
        // Inside Meeting Room Aalborg, clear of its marker.
        map.tap(new LatLng(56.15026, 10.200015));
        map.idleUntil(() -> !mapClicks.isEmpty());

        // Exactly one click each: the marker tap isn't also passed on as a map click, and the room
        // tap isn't taken as a marker tap.
        assertEquals(Collections.singletonList("poi-coffee"), markerClicks);
        assertEquals(Collections.singletonList("room-aalborg"), mapClicks);
    }

    @Test
    public void aFilterLeavesOnlyItsLocationsAndClearingItBringsTheRestBack() {
        DemoMap map = DemoMap.ready();
        List<MPLocation> kept = Arrays.asList(QuadaRix.getLocationById("room-aalborg"), QuadaRix.getLocationById("poi-coffee"));

        // setFilter with locations returns true here. The wait needs both kept markers on the map
        // and room-canteen's polygon gone.
        assertTrue(map.mapControl.setFilter(kept, MPFilterBehavior.DEFAULT));
        map.idleUntil(() -> map.markerIds().containsAll(Arrays.asList("room-aalborg", "poi-coffee"))
                && !map.polygonIds().contains("room-canteen"));
        // poi-information isn't in the filter, so it is hidden.
        assertFalse(map.markerIds().contains("poi-information"));

        map.mapControl.clearFilter();
        // Clearing has to bring back both a polygon and a marker that the filter hid.
        map.idleUntil(() -> map.polygonIds().contains("room-canteen") && map.markerIds().contains("poi-information"));
    }

    @Test
    public void aFilterOfQueryTermsTellsItsListenerWhenItIsOnTheMap() {
        DemoMap map = DemoMap.ready();
        boolean[] applied = {false};

        // The filter names room-canteen by id; its listener runs once the filter is on the map,
        // and by then room-aalborg's marker is gone.
        map.mapControl.setFilter(new MPFilter.Builder().setLocations(Collections.singletonList("room-canteen")).build(),
                MPFilterBehavior.DEFAULT, () -> applied[0] = true);
        map.idleUntil(() -> applied[0] && !map.markerIds().contains("room-aalborg"));
        // room-canteen's marker may come in a later pass than the callback, so it is waited for on
        // its own.
        map.idleUntil(() -> map.markerIds().contains("room-canteen"));
    }

    @Test
    public void atALowZoomNearbyMarkersOfOneTypeBecomeAClusterThatTapsReach() {
        DemoMap map = DemoMap.ready();
        // A 40 by 40 bitmap from the adapter lets the test pick out its icon by width.
        Bitmap icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        map.mapControl.setClusterIconAdapter(locations -> icon);
        List<Integer> clusterSizes = new ArrayList<>();
        // The listener records how many locations each tapped cluster holds.
        map.mapControl.setOnLocationClusterClickListener((center, locations) -> clusterSizes.add(locations.size()));
        // At the ready map's zoom, the two water points are separate markers.
        assertTrue(map.markerIds().containsAll(Arrays.asList("poi-water-0a", "poi-water-0b")));

        // Zoom 17 at the venue centre brings them close enough to merge into a marker whose id
        // starts with ClusterGroup.
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DemoMap.VENUE_CENTER, 17f));
        map.idleUntil(() -> map.markerIds().stream().anyMatch(id -> id.startsWith("ClusterGroup")));
        assertFalse(map.markerIds().contains("poi-water-0a"));
        Marker cluster = map.marker(map.markerIds().stream().filter(id -> id.startsWith("ClusterGroup")).findFirst().get());
        // The cluster's icon is the adapter's bitmap, 40 px wide.
        assertEquals(40, cluster.getIcon().getBitmap().getWidth());

        // A render pass makes its cluster markers anew: a tap between the old one's removal and
        // the new one's addition finds none, so the tap is made again until one lands.
        int[] tick = {0};
        map.idleUntil(() -> {
            if (tick[0]++ % 25 == 0) {
                map.tap(cluster.getPosition());
            }
            return !clusterSizes.isEmpty();
        });
        // The first tapped cluster holds the two water points.
        assertEquals(2, (int) clusterSizes.get(0));
    }

    @Test
    public void theFloorSelectorListsTheBuildingsFloorsAndChangesAndFollowsTheFloor() {
        DemoMap map = DemoMap.ready();
        // The selector gets its own View, which setFloorSelector must add to the map view.
        FloorSelector selector = new FloorSelector(new View(map.mapView.getContext()));
        List<Integer> floorUpdates = new ArrayList<>();
        map.mapControl.addOnFloorUpdateListener((building, floorIndex) -> floorUpdates.add(floorIndex));
        map.mapControl.setFloorSelector(selector);
        assertSame(map.mapView, selector.view.getParent());
        // building-hq has two floors, 0 and 10, and the selector gets both as its list.
        assertEquals(2, selector.floors.size());

        // Calling the selector's listener by hand picks floor 10, as a choice in its UI would.
        selector.listener.onFloorSelectionChanged(QuadaRix.getBuildings().buildings.get(0).getFloorByIndex(10));
        map.idleUntil(() -> map.markerIds().contains("room-odense"));
        assertEquals(10, map.mapControl.getCurrentFloorIndex());

        map.mapControl.selectFloor(0);
        map.idleUntil(() -> map.markerIds().contains("room-aalborg"));
        // The floor listener hears both changes, from the selector and from selectFloor, in that
        // order.
        assertEquals(Arrays.asList(10, 0), floorUpdates);
        // selectFloor also sets the selector's floor back to 0, because autoFloorChange is still
        // true.
        assertEquals(0, selector.selectedFloorIndex);

        // A selector that does not follow the map's floor changes keeps its floor.
        selector.autoFloorChange = false;
        map.mapControl.selectFloor(10);
        // This is checked at once; selectFloor has to leave the selector alone from the start.
        assertEquals(0, selector.selectedFloorIndex);

        // Away from the venue there is no building and no floor to list, until one is selected.
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(56.16, 10.21)));
        map.idleUntil(() -> map.mapControl.getCurrentBuilding() == null);
        assertNull(selector.floors);
        map.mapControl.selectBuilding(QuadaRix.getBuildings().buildings.get(0), false);
        // selectBuilding gives the selector the building's two floors again.
        assertEquals(2, selector.floors.size());
    }

    @Test
    public void goToMovesTheCameraToAnEntityOnItsFloorAndTheCameraListenersHearIt() {
        DemoMap map = DemoMap.ready();
        List<MPCameraEvent> events = new ArrayList<>();
        // Camera events are kept in order, and the last one after the move has to be IDLE.
        map.mapControl.addOnCameraEventListener(events::add);
        MPLocation library = QuadaRix.getLocationById("room-library");

        // goTo a floor-10 room changes the floor and puts the camera target inside the room's
        // bounds.
        map.mapControl.goTo(library);
        map.idleUntil(() -> map.markerIds().contains("room-library"));

        assertEquals(10, map.mapControl.getCurrentFloorIndex());
        assertInside(library.getBounds(), map.googleMap.getCameraPosition().target);
        assertEquals(MPCameraEvent.IDLE, events.get(events.size() - 1));
    }

    @Test
    public void theCurrentFloorsTilesInTheVenuesDefaultStyleAreOnTheMap() throws Exception {
        DemoMap map = DemoMap.ready();
        assertEquals("default", map.mapControl.getMapStyle().getFolder());
        // The overlay appears after ready, so the test waits for a visible one.
        map.idleUntil(() -> tiles(map) != null);
        // Tile x 69249, y 40717 at zoom 17 has to give exactly the bytes of the asset file for
        // style default, floor 0.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/assets/tiles/demo/default/0/17/69249/40717.png")),
                tiles(map).getTileProvider().getTile(69249, 40717, 17).data);

        // The floor-0 overlay is kept so the test can tell when a different one becomes visible
        // after the floor change.
        TileOverlay groundFloor = tiles(map);
        map.mapControl.selectFloor(10);
        map.idleUntil(() -> tiles(map) != groundFloor);
        // The same tile on floor 10 has to come from the floor-10 asset file.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/assets/tiles/demo/default/10/17/69249/40717.png")),
                tiles(map).getTileProvider().getTile(69249, 40717, 17).data);
    }

    @Test
    public void aNewFadeInRemakesTheFloorsTiles() {
        DemoMap map = DemoMap.ready();
        map.idleUntil(() -> tiles(map) != null);

        // Turning fade-in off must replace the overlay with one whose fade-in is off.
        map.mapControl.getMapState().getTileOverlayManager().setFadeIn(false);
        map.idleUntil(() -> tiles(map) != null && !tiles(map).getFadeIn());
        // Exactly one overlay remains, so the old one was removed, not left beside the new one.
        assertEquals(1, map.googleMap.getTileOverlays().size());
    }

    @Test
    public void aVenueWithoutADefaultStyleShowsTheTilesOfTheStyleSet() throws Exception {
        DemoMap map = DemoMap.ready();
        // A venue parsed from JSON with two styles and no default style; its tiles URL has style,
        // floor, z, x and y parts.
        MPVenue venue = MPJsonParser.parse("{\"id\": \"venue-plain\", \"tilesUrl\": \"https://assets.example/tiles/demo/{style}/{floor}/{z}/{x}/{y}.png\", "
                + "\"mapStyles\": [{\"folder\": \"default\", \"displayName\": \"Default\"}, {\"folder\": \"dark\", \"displayName\": \"Dark\"}]}", MPVenue.class);
        // A separate manager on the same map provider draws its own overlays besides the map's.
        TileOverlayManager overlays = new TileOverlayManager("plain", map.mapControl.getMapState().getCameraState().getProvider());
        overlays.setVenue(venue);

        overlays.setFloorIndex(10);
        overlays.setMapStyle(venue.getMapStyles().get(1));
        // The style goes to dark and then back to default, and the manager has to keep the last
        // one set.
        overlays.setMapStyle(venue.getMapStyles().get(0));
        // Two overlays are expected: the map's own and this manager's, which is read at index 1.
        map.idleUntil(() -> map.googleMap.getTileOverlays().size() == 2);

        assertEquals("default", overlays.getMapStyle().getFolder());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/assets/tiles/demo/default/10/17/69249/40717.png")),
                map.googleMap.getTileOverlays().get(1).getTileProvider().getTile(69249, 40717, 17).data);
    }

    @Test
    public void onDestroyTakesTheLocationsTilesAndFloorSelectorOffTheMap() {
        DemoMap map = DemoMap.ready();
        FloorSelector selector = new FloorSelector(new View(map.mapView.getContext()));
        map.mapControl.setFloorSelector(selector);

        // onDestroy, with no later pass, must clear markers, polygons and tile overlays and detach
        // the selector's view.
        map.mapControl.onDestroy();

        assertTrue(map.googleMap.getMarkers().isEmpty());
        assertTrue(map.googleMap.getPolygons().isEmpty());
        assertTrue(map.googleMap.getTileOverlays().isEmpty());
        assertNull(selector.view.getParent());
    }

    // Selection state.

    @Test
    public void selectingAnotherLocationMovesTheHighlightToIt() {
        DemoMap map = DemoMap.ready();
        MPLocation aalborg = QuadaRix.getLocationById("room-aalborg");
        MPLocation canteen = QuadaRix.getLocationById("room-canteen");

        // highlighted is read straight away, without waiting, so selection state changes at once
        // even though drawing follows later.
        map.mapControl.selectLocation(aalborg, MPSelectionBehavior.DEFAULT);
        assertTrue(aalborg.highlighted);
        map.mapControl.selectLocation(canteen, MPSelectionBehavior.DEFAULT);
        assertTrue(canteen.highlighted);
        // Selecting another location clears the first one's highlight.
        assertFalse(aalborg.highlighted);

        map.mapControl.deSelectLocation();
        assertFalse(canteen.highlighted);
    }

    // Rendering: cluster icons and groups, the floor selector's floor, labels and the collision pass.

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aClusterIconsBubbleFitsASquareIconAfterAWideOne() {
        // The wide icon is made first; the square icon made after it still has to get a bubble
        // placed for its own size.
        ClusterIconFactory.createClusterIcon(Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888), 3);
        Bitmap icon = ClusterIconFactory.createClusterIcon(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888), 3);

        // The 42 x 42 bubble is at the top right of the 81 x 81 icon; under its number it is red.
        assertEquals(81, icon.getWidth());
        // x = 81 - 21 = 60 is the centre column of the 42 px bubble at the right edge; row 35 is
        // inside the bubble but below its number.
        assertEquals(Color.RED, icon.getPixel(81 - 21, 35));
    }

    @Test
    public void withNoFloorChosenABuildingWithoutDefaultFloorGetsItsFloor() {
        // The controller is built with a null argument, and only its floorIndex is read.
        FloorSelectorController controller = new FloorSelectorController(null);

        // The building, parsed with Gson, has one floor, index 0, and no default floor.
        controller.setBuilding(new Gson().fromJson("{\"id\":\"annex\",\"floors\":[{\"id\":\"annex-0\",\"floorIndex\":0}]}", MPBuilding.class));

        // Its only floor's index becomes the controller's floor.
        assertEquals(0, controller.floorIndex);
    }

    @Test
    public void labelsShowNamesWithDollarsAndBackslashesAsTheyAre() {
        DemoMap map = DemoMap.ready();
        // Names with $ and a backslash are set on the loaded data directly. Both characters have a
        // meaning in String.replaceAll replacement text, so the label must be built without
        // treating them that way.
        QuadaRix.getLocationById("building-hq").getPropertyData().name = "HQ $1";
        QuadaRix.getLocationById("room-odense").getPropertyData().name = "Odense $1 \\";

        map.mapControl.selectFloor(10);
        map.idleUntil(() -> map.markerIds().contains("room-odense"));

        // The marker's title must be the name exactly as set, backslash included.
        assertEquals("Odense $1 \\", map.marker("room-odense").getTitle());
    }

    @Test
    public void aLabelUnderTheSelectedIconIsHiddenAndTheSelectedKeepsItsOwnLabel() {
        DemoMap map = DemoMap.ready();
        List<MPLocation> selected = new ArrayList<>();
        map.mapControl.setOnLocationSelectedListener(selected::add);
        // 0b is selected without moving the camera, so the test's own camera move alone sets the
        // zoom.
        map.mapControl.selectLocation("poi-water-0b", new MPSelectionBehavior.Builder().setMoveCamera(false).build());
        map.idleUntil(() -> !selected.isEmpty());

        // At zoom 18.6 the fountains are 23 px apart: the label right of fountain 0a lies over the
        // icon of 0b, which comes first as the selected one. 0a's label goes, 0b's stays.
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(56.15028, 10.20057), 18.6f));
        // A shown label widens the icon, so 0b wider than a visible 0a means 0b kept its label and
        // 0a lost its own; 0a must still be on the map.
        BooleanSupplier ownLabelKept = () -> iconWidth(map, "poi-water-0b") > iconWidth(map, "poi-water-0a")
                && iconWidth(map, "poi-water-0a") > 0;
        map.idleUntil(ownLabelKept);
        // The state is checked again a second later, so a later pass that undoes it fails the
        // test.
        long end = System.currentTimeMillis() + 1000;
        map.idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(ownLabelKept.getAsBoolean());
    }

    @Test
    public void aClusterMarkerTakesItsGroundOverlayWithItWhenTheNextPassReplacesIt() {
        DemoMap map = DemoMap.ready();
        MPDisplayRule water = QuadaRix.getDisplayRule("Water Fountain");
        // The fountains' rule gets a 4 m by 4 m 2D model from zoom 15, so their cluster marker
        // carries a ground overlay at zoom 17.
        water.setModel2DWidthMeters(4.0);
        water.setModel2DHeightMeters(4.0);
        water.setModel2DZoomFrom(15f);
        water.setModel2DModel("https://assets.example/icons/water.png");
        // The test waits for the model image to load before any pass uses it.
        map.idleUntil(() -> water.getLoadedModelUrl() != null);

        // Each pass at zoom 17 makes the fountains' cluster marker, with the rule's 2D model, anew.
        for (float zoom : new float[]{17f, 17.1f, 17.2f}) {
            map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DemoMap.VENUE_CENTER, zoom));
            // Comparing zoom with == works because the camera was set to exactly that float.
            map.idleUntil(() -> map.googleMap.getCameraPosition().zoom == zoom && clusterOverlays(map) > 0);
            // Half a second at each zoom lets further passes run.
            long end = System.currentTimeMillis() + 500;
            map.idleUntil(() -> System.currentTimeMillis() > end);
        }

        // After three passes only one cluster overlay remains, so each replaced marker took its
        // overlay with it.
        assertEquals(1, clusterOverlays(map));
    }

    /** The width of the icon of the visible marker with the tag; 0 while it is hidden. */
    private static int iconWidth(DemoMap map, String tag) {
        return map.markerIds().contains(tag) ? map.marker(tag).getIcon().getBitmap().getWidth() : 0;
    }

    /** The ground overlays of cluster markers on the map. */
    private static long clusterOverlays(DemoMap map) {
        return map.googleMap.getGroundOverlays().stream()
                .filter(overlay -> String.valueOf(overlay.getTag()).startsWith("ClusterGroup")).count();
    }

    private static final class FloorSelector implements MPFloorSelectorInterface {
        final View view;
        /**
         * MapControl gives this listener; tests call it to pick a floor as a user would.
         */
        OnFloorSelectionChangedListener listener;
        /**
         * floors is null until setList is called, and it is null again away from a building, as a
         * test checks.
         */
        List<MPFloor> floors;
        /**
         * The value stays -1 until MapControl first sets a floor.
         */
        int selectedFloorIndex = -1;
        /**
         * Returned from isAutoFloorChangeEnabled; when it is false, MapControl leaves
         * selectedFloorIndex alone.
         */
        boolean autoFloorChange = true;

        FloorSelector(View view) {
            this.view = view;
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public void setOnFloorSelectionChangedListener(OnFloorSelectionChangedListener listener) {
            this.listener = listener;
        }

        @Override
        public void setList(List<MPFloor> floors) {
            this.floors = floors;
        }

        @Override
        public void setSelectedFloor(MPFloor floor) {
            selectedFloorIndex = floor.getFloorIndex();
        }

        @Override
        public void setSelectedFloorByZIndex(int floorIndex) {
            selectedFloorIndex = floorIndex;
        }

        /**
         * This call and the two after it are accepted and ignored.
         */
        @Override
        public void setUserPositionFloor(int floorIndex) {
        }

        @Override
        public void show(boolean show, boolean animated) {
        }

        @Override
        public void zoomLevelChanged(float zoom) {
        }

        @Override
        public boolean isAutoFloorChangeEnabled() {
            return autoFloorChange;
        }
    }

    /** The visible tile overlay. */
    private static TileOverlay tiles(DemoMap map) {
        for (TileOverlay overlay : map.googleMap.getTileOverlays()) {
            // Only a visible overlay counts; a hidden one from another floor or style is skipped.
            if (overlay.isVisible()) {
                return overlay;
            }
        }
        return null;
    }

    private static void assertInside(MPLatLngBounds bounds, LatLng point) {
        // The comparisons are strict, so a point on the edge of the bounds fails.
        assertTrue(point.latitude > bounds.getSouthWest().getLat() && point.latitude < bounds.getNorthEast().getLat()
                && point.longitude > bounds.getSouthWest().getLng() && point.longitude < bounds.getNorthEast().getLng());
    }

    /** The selection's outline, drawn above everything else; null when nothing is selected. */
    private static Polygon selection(DemoMap map) {
        for (Polygon polygon : map.googleMap.getPolygons()) {
            // A z-index of 20000 or more marks the selection outline drawn above everything; the
            // first such polygon is returned.
            if (polygon.getZIndex() >= 20000) {
                return polygon;
            }
        }
        return null;
    }
}
