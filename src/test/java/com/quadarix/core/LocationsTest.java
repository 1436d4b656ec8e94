/*
 * Tests how locations are found: filtered and area-bounded queries through getLocationsAsync,
 * lookups by id and external id, location sources supplied by the caller, and reverse geocoding
 * over the demo data. Every test starts from a fresh demo load and ends with QuadaRix.destroy, so
 * counts such as the 22 built-in locations hold in each one. Helpers turn callbacks into values by
 * holding the result in an AtomicReference and waiting with DemoSolution.idleUntil until it is
 * set. ids then reduces the results to sets of location ids, so comparisons ignore order.
 * OwnSource is a small MPLocationSource that the tests drive by hand to report locations and
 * status.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPGeoCodeResult;
import com.quadarix.core.models.MPLatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    @Before
    public void load() {
        assertNull(DemoSolution.load(DemoSolution.KEY));
    }

    @After
    public void destroy() {
        QuadaRix.destroy();
    }

    /** Runs getLocationsAsync from the main thread and returns the ids it gives, in a set. */
    private static Set<String> query(MPFilter filter) {
        AtomicReference<List<MPLocation>> found = new AtomicReference<>();
        // The callback's error is ignored and only a non-null list ends the wait.
        QuadaRix.getLocationsAsync(new MPQuery.Builder().build(), filter, (locations, error) -> found.set(locations));
        DemoSolution.idleUntil(() -> found.get() != null);
        return ids(found.get());
    }

    private static Set<String> ids(List<MPLocation> locations) {
        // A set drops order and duplicates, so a location returned twice is counted once here;
        // count is used where duplicates matter.
        Set<String> ids = new HashSet<>();
        for (MPLocation location : locations) {
            ids.add(location.getLocationId());
        }
        return ids;
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void filterKeepsTheNamedSearchableLocationsUnlessToldToIgnoreTheSearchableStatus() {
        List<String> named = Arrays.asList("room-aalborg", "poi-printer", "room-quiet");

        // room-quiet is among the names but isn't returned unless the searchable status is
        // ignored, which marks it as not searchable.
        assertEquals(set("room-aalborg", "poi-printer"), query(new MPFilter.Builder().setLocations(named).build()));
        assertEquals(set("room-aalborg", "poi-printer", "room-quiet"),
                query(new MPFilter.Builder().setLocations(named).setIgnoreLocationSearchableStatus(true).build()));
        // An empty filter gives 22 - 1 = 21 of the 22 locations, leaving out one not-searchable
        // location as above.
        assertEquals(22 - 1, query(new MPFilter()).size());
    }

    @Test
    public void floorAndMapExtentFiltersNarrowTheResult() {
        // Floor index 10 keeps floor 10's rooms, areas and points and its floor entry floor-hq-10.
        // room-quiet, also on floor 10 in the map tests, is absent because it isn't searchable.
        assertEquals(set("floor-hq-10", "room-odense", "room-office-102", "room-library", "area-stairs-10",
                "room-elevator-10", "poi-printer", "poi-water"), query(new MPFilter.Builder().setFloorIndex(10).build()));

        // A box inside the canteen, which the library above it covers too.
        MPMapExtend canteen = new MPMapExtend(new MPLatLng(56.1503, 10.2005), new MPLatLng(56.1504, 10.2006));
        // The extent alone also returns the venue, the building and both floors, whose outlines
        // cover the box, besides the two rooms.
        assertEquals(set("venue-demo", "building-hq", "floor-hq-0", "floor-hq-10", "room-canteen", "room-library"),
                query(new MPFilter.Builder().setMapExtend(canteen).build()));
        // Adding floor 0 drops floor-hq-10 and the library, while the venue, building and
        // floor-hq-0 stay.
        assertEquals(set("venue-demo", "building-hq", "floor-hq-0", "room-canteen"),
                query(new MPFilter.Builder().setMapExtend(canteen).setFloorIndex(0).build()));
    }

    @Test
    public void locationsAreLookedUpByIdAndExternalIdFromTheBuiltInSource() {
        MPLocationSource builtIn = QuadaRix.getQuadaRixLocationSource();
        assertEquals(MPLocationSourceStatus.AVAILABLE, builtIn.getStatus());
        // The built-in source and QuadaRix.getLocations are compared as id sets because only their
        // membership has to match.
        assertEquals(ids(builtIn.getLocations()), ids(QuadaRix.getLocations()));
        assertEquals(22, QuadaRix.getLocations().size());

        assertEquals("Meeting Room Odense", QuadaRix.getLocationById("room-odense").getName());
        assertNull(QuadaRix.getLocationById("room-none"));
        // The result follows the order of the ids asked for, and the unknown id none is left out
        // rather than giving null: 0.02 gives aalborg, then 1.P1 gives the printer.
        assertEquals(Arrays.asList(QuadaRix.getLocationById("room-aalborg"), QuadaRix.getLocationById("poi-printer")),
                QuadaRix.getLocationsByExternalIds(Arrays.asList("0.02", "none", "1.P1")));

        // A query reads the locations again, which registers each of them once more.
        query(new MPFilter());
        // Even after that second registration, one external id must still give a single location,
        // not two copies.
        assertEquals(Arrays.asList(QuadaRix.getLocationById("room-aalborg")), QuadaRix.getLocationsByExternalIds(Arrays.asList("0.02")));
    }

    @Test
    public void queryResultComesBackOnTheMainThreadOnlyWhenAskedFromIt() throws InterruptedException {
        AtomicReference<Looper> mainCall = new AtomicReference<>();
        // A null query and filter are accepted; the callback records the looper it runs on, which
        // must be the main looper for a call made from it.
        QuadaRix.getLocationsAsync(null, null, (locations, error) -> mainCall.set(Looper.myLooper()));
        DemoSolution.idleUntil(() -> mainCall.get() != null);
        assertSame(Looper.getMainLooper(), mainCall.get());

        AtomicReference<Thread> workerCall = new AtomicReference<>();
        // A plain new thread has no looper, so the test records the answering thread rather than
        // its looper.
        Thread worker = new Thread(() -> QuadaRix.getLocationsAsync(null, null,
                (locations, error) -> workerCall.set(Thread.currentThread())));
        worker.start();
        // join only waits until the call has been made; the answer can come later, so the test
        // waits for it after the join.
        worker.join();
        DemoSolution.idleUntil(() -> workerCall.get() != null);
        // Only "not the main thread" is required, so the answer may run on the worker or any
        // background thread.
        assertFalse(workerCall.get() == Looper.getMainLooper().getThread());
    }

    /**
     * A caller's own source: one point location on floor 10, given to observers when it starts and
     * again, as a new object, when it moves.
     */
    private static final class OwnSource implements MPLocationSource {
        /**
         * These observers are the ones the SDK registers. start and moveTo loop over a copy, so an
         * observer that removes itself during a call can't cause a
         * ConcurrentModificationException.
         */
        private final List<MPLocationsObserver> observers = new ArrayList<>();
        /**
         * Its one location, own-desk, is a point on floor 10; the third MPPoint argument is that
         * floor.
         */
        private List<MPLocation> locations = Arrays.asList(
                new MPLocation.Builder("own-desk").setFloorIndex(10).setPosition(new MPPoint(56.1503, 10.2002, 10)).build());
        /**
         * The source starts NOT_INITIALIZED, and getLocations returns an empty list until start,
         * so the SDK sees no locations before then.
         */
        private MPLocationSourceStatus status = MPLocationSourceStatus.NOT_INITIALIZED;

        void start() {
            // The status is set before notifying, so an observer that reads getStatus or
            // getLocations during the calls already sees AVAILABLE; locations are reported before
            // the status.
            status = MPLocationSourceStatus.AVAILABLE;
            for (MPLocationsObserver observer : new ArrayList<>(observers)) {
                observer.onLocationsUpdated(locations, this);
                observer.onStatusChanged(status, this);
            }
        }

        void moveTo(double lat, double lng) {
            // A new list with a new MPLocation object replaces the old one, so the SDK has to
            // handle a fresh object with the same id.
            locations = Arrays.asList(new MPLocation.Builder("own-desk").setFloorIndex(10).setPosition(new MPPoint(lat, lng, 10)).build());
            for (MPLocationsObserver observer : new ArrayList<>(observers)) {
                // A move reports only locations; the status stays AVAILABLE.
                observer.onLocationsUpdated(locations, this);
            }
        }

        @Override public List<MPLocation> getLocations() { return status == MPLocationSourceStatus.AVAILABLE ? locations : new ArrayList<>(); }
        @Override public void addLocationsObserver(MPLocationsObserver observer) { observers.add(observer); }
        @Override public void removeLocationsObserver(MPLocationsObserver observer) { observers.remove(observer); }
        @Override public MPLocationSourceStatus getStatus() { return status; }
        /**
         * Source id 7 is what the status listener reports, seen as AVAILABLE 7 in the test below.
         */
        @Override public int getSourceId() { return 7; }
        @Override public void clearCache() {}
        @Override public void terminate() {}
    }

    @Test
    public void addedSourceIsFoundByIdAndQueryAndItsStatusIsHeardUntilItIsRemoved() {
        OwnSource own = new OwnSource();
        List<String> heard = new ArrayList<>();
        // Each call is stored as text so the whole sequence of status changes can be compared as
        // one list.
        QuadaRix.addLocationSourceOnStatusChangedListener((status, sourceId) -> heard.add(status + " " + sourceId));

        // A null listener is accepted. The source reports nothing until start, so the test waits
        // for both the location and a status call.
        QuadaRix.addLocationSources(Arrays.asList(own), null);
        own.start();
        DemoSolution.idleUntil(() -> QuadaRix.getLocationById("own-desk") != null && !heard.isEmpty());

        // Exactly one status call is heard, the AVAILABLE from start.
        assertEquals(Arrays.asList("AVAILABLE 7"), heard);
        assertEquals(set("own-desk"), query(new MPFilter.Builder().setLocations(Arrays.asList("own-desk")).build()));
        assertTrue(query(new MPFilter.Builder().setFloorIndex(10).build()).contains("own-desk"));
        // 23 is the 22 built-in locations plus own-desk.
        assertEquals(23, QuadaRix.getLocations().size());

        QuadaRix.removeLocationSources(Arrays.asList(own), null);
        assertEquals(set(), query(new MPFilter.Builder().setLocations(Arrays.asList("own-desk")).build()));
        // After removal the total is back to 22, and own-desk can't be found by query or by id.
        assertEquals(22, QuadaRix.getLocations().size());
        assertNull(QuadaRix.getLocationById("own-desk"));

        // A removed source that reports again changes nothing.
        own.start();
        // The query reads the locations again, so the null check after it shows that the removed
        // source's new report wasn't taken in.
        query(new MPFilter());
        assertNull(QuadaRix.getLocationById("own-desk"));
    }

    @Test
    public void movedLocationIsInTheMapsIndexAtItsNewPositionOnly() {
        OwnSource own = new OwnSource();
        QuadaRix.addLocationSources(Arrays.asList(own), null);
        own.start();
        // The location is waited for so the move starts from a registered own-desk.
        DemoSolution.idleUntil(() -> QuadaRix.getLocationById("own-desk") != null);

        // The desk moves from 56.1503, 10.2002 to 56.1505, 10.2010, and the two small boxes below
        // each hold one of these points without overlapping.
        own.moveTo(56.1505, 10.2010);
        // The query reads the locations again, which brings the moved object into the repository
        // before it is inspected.
        query(new MPFilter());
        // The repository is read directly so its spatial index can be searched by extent and floor
        // with getLocationsOnFloor.
        LocationRepository repository = QuadaRix.getInstance().getLocationService();
        MPMapExtend before = new MPMapExtend(new MPLatLng(56.15025, 10.20015), new MPLatLng(56.15035, 10.20025));
        MPMapExtend after = new MPMapExtend(new MPLatLng(56.15045, 10.20095), new MPLatLng(56.15055, 10.20105));
        // 0 at the old box and exactly 1 at the new: a stale entry at the old spot or a duplicate
        // at the new one fails.
        assertEquals(0, count(repository.getLocationsOnFloor(before, 10), "own-desk"));
        assertEquals(1, count(repository.getLocationsOnFloor(after, 10), "own-desk"));
    }

    private static int count(List<MPLocation> locations, String id) {
        // Matches are counted rather than just tested for, so a duplicate shows as 2.
        int n = 0;
        for (MPLocation location : locations) {
            n += id.equals(location.getLocationId()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void setSourcesReportToTheirListenerAndReplaceTheBuiltInOne() {
        OwnSource own = new OwnSource();
        // The result starts as a non-null MIError(0), so the null check later proves the listener
        // set null rather than never running.
        AtomicReference<MIError> result = new AtomicReference<>(new MIError(0));
        // A one-element array lets the lambda set a flag; reported tells a call with null apart
        // from no call yet.
        boolean[] reported = {false};

        // Giving only OwnSource replaces the built-in source, so afterwards own-desk is the only
        // location and room-aalborg is gone.
        QuadaRix.setLocationSources(Arrays.asList(own), error -> {
            result.set(error);
            reported[0] = true;
        });
        own.start();
        DemoSolution.idleUntil(() -> reported[0] && QuadaRix.getLocationById("own-desk") != null);

        assertNull(result.get());
        assertEquals(set("own-desk"), ids(QuadaRix.getLocations()));
        assertEquals(set("own-desk"), query(new MPFilter()));
        assertNull(QuadaRix.getLocationById("room-aalborg"));
    }

    @Test
    public void setSourcesKeepingTheBuiltInOneReportToTheirListener() {
        OwnSource own = new OwnSource();
        AtomicReference<MIError> result = new AtomicReference<>(new MIError(0));
        boolean[] reported = {false};

        // Keeping the built-in source in the list gives 23 locations: the 22 built-in ones plus
        // own-desk.
        QuadaRix.setLocationSources(Arrays.asList(QuadaRix.getQuadaRixLocationSource(), own), error -> {
            result.set(error);
            reported[0] = true;
        });
        own.start();
        DemoSolution.idleUntil(() -> reported[0]);

        assertNull(result.get());
        assertEquals(23, QuadaRix.getLocations().size());
    }

    @Test
    public void reverseGeocodeGivesWhatContainsThePointOnItsFloor() {
        // The third argument, 0, puts the point on floor 0, where room-aalborg contains it; no
        // area does.
        MPGeoCodeResult inRoom = geocode(new MPPoint(56.1503, 10.20008, 0));
        assertEquals(set("room-aalborg"), ids(inRoom.getRooms()));
        assertEquals(set("floor-hq-0"), ids(inRoom.getFloors()));
        assertEquals(set("building-hq"), ids(inRoom.getBuildings()));
        assertEquals(set("venue-demo"), ids(inRoom.getVenues()));
        assertTrue(inRoom.getAreas().isEmpty());

        // Without a floor, the point is in the rooms on every floor.
        assertEquals(set("room-aalborg", "room-odense"), ids(geocode(new MPPoint(56.1503, 10.20008)).getRooms()));

        // A point away from the venue gives empty lists for every kind, not null, since isEmpty is
        // called on each.
        MPGeoCodeResult outside = geocode(new MPPoint(56.16, 10.21, 0));
        assertTrue(outside.getRooms().isEmpty() && outside.getFloors().isEmpty() && outside.getAreas().isEmpty()
                && outside.getBuildings().isEmpty() && outside.getVenues().isEmpty());
    }

    private static MPGeoCodeResult geocode(MPPoint point) {
        AtomicReference<MPGeoCodeResult> result = new AtomicReference<>();
        // reverseGeoCode gives its result to a callback, so the helper waits until it is set.
        QuadaRix.reverseGeoCode(point, result::set);
        DemoSolution.idleUntil(() -> result.get() != null);
        return result.get();
    }
}
