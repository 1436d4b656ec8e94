/*
 * Tests the SDK's load lifecycle under Robolectric against the demo server. Each test loads
 * through DemoSolution.load, which returns the load's error or null, and then checks QuadaRix's
 * static state and the requests the server recorded. That state is process-wide, so destroy resets
 * offline mode, user roles and the SDK after every test; without the reset, a later test would
 * start already loaded or offline. The helpers synchronize and syncRequest make the asynchronous
 * parts checkable: one waits for a synchronizeContent callback, and the other scans the server's
 * recorded requests from a marked index onward.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadarix.core.errors.MIError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {

    @After
    public void destroy() {
        // Offline mode is reset before destroy because offlineModeLoadsFromTheDiskCache turns it
        // on, and a test left offline sends no /sync request at all.
        QuadaRix.setOfflineMode(false);
        // Roles applied in appliedUserRolesReachTheLocationsRequest are cleared with an empty list
        // so they don't carry into the next test.
        UserRoleStore.getInstance().setUserRoles(new ArrayList<>());
        QuadaRix.destroy();
    }

    @Test
    public void demoKeyLoadsToReady() {
        AtomicInteger told = new AtomicInteger();
        OnQuadaRixReadyListener counted = error -> told.incrementAndGet();
        OnQuadaRixReadyListener removed = error -> told.addAndGet(100);
        QuadaRix.addOnQuadaRixReadyListener(counted);
        // The same listener is added twice, yet the count is checked as 1 below, so a duplicate
        // registration must be told only once.
        QuadaRix.addOnQuadaRixReadyListener(counted);
        QuadaRix.addOnQuadaRixReadyListener(removed);
        // The removed listener adds 100, so any call to it after removal would push the count to
        // 101 or more, far from the expected 1.
        QuadaRix.removeOnQuadaRixReadyListener(removed);

        // The checks right after this line run without waiting, so the load has to be finished and
        // its listeners told by the time load returns.
        assertNull(DemoSolution.load(DemoSolution.KEY));

        assertEquals(1, told.get());
        assertTrue(QuadaRix.isReady());
        assertEquals("venue-demo", QuadaRix.getVenues().getDefaultVenue().getId());
        assertEquals(1, QuadaRix.getBuildings().buildings.size());
        assertEquals(3, QuadaRix.getCategories().getCategoryList().size());
        assertEquals("Meeting Room Aalborg", QuadaRix.getLocationById("room-aalborg").getName());
        assertEquals("Demo Campus", QuadaRix.getSolution().getInfo().getName());
        assertTrue(QuadaRix.getAppConfig().getLoggingConfig().isEventLoggingEnabled());
        assertEquals("demo", QuadaRix.getDataSet().getId());
        assertEquals("default", QuadaRix.getMapStyles().get(0).getFolder());
        assertEquals("en", QuadaRix.getLanguage());
        assertEquals("en", QuadaRix.getDefaultLanguage());
        assertEquals(List.of("en", "da"), QuadaRix.getAvailableLanguages());
        assertEquals(2, QuadaRix.getUserRoles().getUserRoles().size());
    }

    @Test
    public void unknownKeyEndsInTheInvalidKeyError() {
        // An unrecognised key must come back as INVALID_API_KEY and leave the SDK not ready.
        MIError error = DemoSolution.load("unknown-key");

        assertEquals(MIError.INVALID_API_KEY, error.code);
        assertFalse(QuadaRix.isReady());
    }

    @Test
    public void secondSyncSendsIfModifiedSinceAndKeepsItsDataOn304() {
        assertNull(DemoSolution.load(DemoSolution.KEY));
        // before marks how many requests the first load made, so syncRequest only looks at what
        // the second sync sends.
        int before = DemoSolution.server().requests().size();

        assertNull(synchronize());

        RecordedRequest venues = syncRequest(before, "venues");
        // The second venues fetch carries If-Modified-Since, and the data checked after it must
        // still be there, so a not-modified answer keeps what was loaded instead of emptying it.
        assertNotNull(venues.getHeader("If-Modified-Since"));
        assertTrue(QuadaRix.isReady());
        assertEquals("venue-demo", QuadaRix.getVenues().getDefaultVenue().getId());
        assertEquals("Meeting Room Aalborg", QuadaRix.getLocationById("room-aalborg").getName());
    }

    @Test
    public void offlineModeLoadsFromTheDiskCache() {
        assertNull(DemoSolution.load(DemoSolution.KEY));
        // Offline mode is set before destroy so the next load starts offline and must rely on what
        // the first load stored.
        QuadaRix.setOfflineMode(true);
        QuadaRix.destroy();
        assertFalse(QuadaRix.isReady());
        int before = DemoSolution.server().requests().size();

        assertNull(DemoSolution.load(DemoSolution.KEY));

        assertTrue(QuadaRix.isOfflineMode());
        // A null name makes syncRequest match any /sync/ path, so this proves the offline load
        // sent no sync request and its data came from disk.
        assertNull(syncRequest(before, null));
        assertEquals("venue-demo", QuadaRix.getVenues().getDefaultVenue().getId());
        assertEquals("Meeting Room Aalborg", QuadaRix.getLocationById("room-aalborg").getName());
    }

    @Test
    public void aLoadAfterADestroyMidSyncReachesReady() {
        int before = DemoSolution.server().requests().size();
        DemoSolution.online();
        // The load is started directly, not through DemoSolution.load, so the test can stop
        // waiting once the venues request reaches the server and destroy the SDK in the middle of
        // the sync.
        QuadaRix.load(RuntimeEnvironment.getApplication(), DemoSolution.KEY, null);
        DemoSolution.idleUntil(() -> syncRequest(before, "venues") != null);

        QuadaRix.destroy();

        // A load right after that destroy must still end without error and have its locations in
        // place.
        assertNull(DemoSolution.load(DemoSolution.KEY));
        assertEquals("Meeting Room Aalborg", QuadaRix.getLocationById("room-aalborg").getName());
    }

    @Test
    public void languageChangeGivesTheOtherLanguagesNamesOnTheNextSync() {
        assertNull(DemoSolution.load(DemoSolution.KEY));

        // After a load, setLanguage returns true; the Danish names are expected only after the
        // sync that follows.
        assertTrue(QuadaRix.setLanguage("da"));
        assertNull(synchronize());

        assertEquals("da", QuadaRix.getLanguage());
        assertEquals("Mødelokaler", QuadaRix.getCategories().getCategoryList().get(0).getValue());
        // Category names are read straight after the sync callback, but the location is waited
        // for, so its renamed copy may arrive later than that callback.
        DemoSolution.idleUntil(() -> QuadaRix.getLocationById("room-aalborg") != null);
        assertEquals("Mødelokale Aalborg", QuadaRix.getLocationById("room-aalborg").getName());
    }

    /** A first use of the language queues the device's language: the load must end with the one set after it. */
    @Test
    public void aLanguageSetBeforeTheLoadStays() {
        LanguageManager.initialize();
        // Before any load, setLanguage returns false, yet the checks after the load show the value
        // was kept.
        assertFalse(QuadaRix.setLanguage("da"));

        assertNull(DemoSolution.load(DemoSolution.KEY));

        assertEquals("da", QuadaRix.getLanguage());
        assertEquals("Mødelokaler", QuadaRix.getCategories().getCategoryList().get(0).getValue());
    }

    /** A body the loader can't parse is fetched again a few times, then reported as an error. */
    @Test
    public void aBodyThatFailsToParseEndsInAnError() {
        assertNull(DemoSolution.load(DemoSolution.KEY));
        // The loader is built directly with its own name and language, with the application passed
        // in a WeakReference; its callback gets either venues or an error.
        VenueCollectionCache loader = new VenueCollectionCache(new WeakReference<>(RuntimeEnvironment.getApplication()), "unparsable", "en");
        AtomicReference<MIError> error = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();

        loader.load("https://api.sync-service.example/sync/manifest?solutionId=demo", (venues, e) -> {
            error.set(e);
            done.set(true);
        });

        DemoSolution.idleUntil(done::get);
        // Only the error code is checked, and after the retries it must be UNKNOWN_ERROR.
        assertEquals(MIError.UNKNOWN_ERROR, error.get().code);
    }

    @Test
    public void appliedUserRolesReachTheLocationsRequest() {
        assertNull(DemoSolution.load(DemoSolution.KEY));
        // The first of the demo's two roles is applied alone; its id, role-staff, is expected as
        // the appUserRoleIds query parameter.
        List<MPUserRole> staff = Collections.singletonList(QuadaRix.getUserRoles().getUserRoles().get(0));
        int before = DemoSolution.server().requests().size();

        QuadaRix.applyUserRoles(staff);

        assertEquals(staff, QuadaRix.getAppliedUserRoles());
        // The test waits for both a new locations request and ready again, because applying roles
        // leads to a sync that sends that request.
        DemoSolution.idleUntil(() -> syncRequest(before, "locations") != null && QuadaRix.isReady());
        assertEquals("role-staff", syncRequest(before, "locations").getRequestUrl().queryParameter("appUserRoleIds"));
    }

    @Test
    public void authenticationDetailsComeFromTheKeysGateway() {
        assertNull(DemoSolution.load(DemoSolution.KEY));
        AtomicReference<MPAuthDetails> details = new AtomicReference<>();

        // The details come through a callback, not a return value, so the test waits for them to
        // be set.
        QuadaRix.getAuthenticationDetails(DemoSolution.KEY, details::set);

        DemoSolution.idleUntil(() -> details.get() != null);
        assertEquals("https://api.service.example/demo/auth", details.get().getAuthIssuer());
    }

    /** Runs synchronizeContent to its end; returns the error it ends with. */
    private static MIError synchronize() {
        AtomicReference<MIError> error = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        // synchronizeContent returns whether a sync was started. The error stays null on success,
        // so done is what tells a finished sync from a callback that hasn't come yet.
        assertTrue(QuadaRix.synchronizeContent(e -> {
            error.set(e);
            done.set(true);
        }));
        DemoSolution.idleUntil(done::get);
        return error.get();
    }

    /** The first request to /sync/<name> (to any /sync/ path for a null name) after the first `after`. */
    private static RecordedRequest syncRequest(int after, String name) {
        List<RecordedRequest> requests = DemoSolution.server().requests();
        // subList(after, size) skips requests made before the caller's mark; for example, with
        // after = 12 and 15 requests recorded, only the last three are scanned. after larger than
        // the list's size makes subList throw.
        for (RecordedRequest request : requests.subList(after, requests.size())) {
            String path = request.getRequestUrl().encodedPath();
            // With a name the path must match exactly, so /sync/venues doesn't match
            // /sync/venues2; with null, any path starting /sync/ counts. The first match in
            // request order wins.
            if (name == null ? path.startsWith("/sync/") : path.equals("/sync/" + name)) {
                return request;
            }
        }
        return null;
    }
}
