/*
 * Tests the event log path: events are written as files under the key's logs directory, and a
 * flush posts them as packages that the demo server records. The tests read server.logPackages and
 * the logs directory listing. They take a count before acting so that packages from before the
 * test are left out, and they treat an empty logs directory as the sign that a flush has finished
 * posting or dropping. destroy resets the SDK after each test.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import servers.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @After
    public void destroy() {
        QuadaRix.destroy();
    }

    @Test
    public void loadAndSearchArePostedOnFlush() {
        SdkServer server = DemoSolution.server();
        // posted marks the packages already on the server, so only this test's packages are read.
        int posted = server.logPackages().size();
        assertNull(DemoSolution.load(DemoSolution.KEY));

        search();
        LogManager.getInstance().flush();
        DemoSolution.idleUntil(() -> logFiles(DemoSolution.KEY).length == 0);

        Map<String, JsonObject> events = new HashMap<>();
        // Each package names its key and holds entries. The entries are keyed by name, so a later
        // event of the same name replaces an earlier one, and only presence is checked.
        for (String body : server.logPackages().subList(posted, server.logPackages().size())) {
            JsonObject logPackage = JsonParser.parseString(body).getAsJsonObject();
            assertEquals(DemoSolution.KEY, logPackage.get("apiKey").getAsString());
            for (JsonElement entry : logPackage.getAsJsonArray("entries")) {
                events.put(entry.getAsJsonObject().get("name").getAsString(), entry.getAsJsonObject());
            }
        }
        assertNotNull(events.get("SDK_LOADED"));
        // Neither the query nor the filter uses a setting, so the search names none.
        assertEquals("", events.get("SEARCH_PERFORMED").getAsJsonObject("parameters").get("parameters_used").getAsString());
    }

    @Test
    public void disabledLoggingPostsNothing() throws InterruptedException {
        SdkServer server = DemoSolution.server();
        assertNull(DemoSolution.load(DemoSolution.KEY));
        // After ready: the app config read during the load sets the logging config anew.
        QuadaRix.disableEventLogging(true);
        // The count is taken after disabling, so only what could be posted from here on is
        // compared.
        int posted = server.logPackages().size();

        search();
        LogManager.getInstance().flush();
        // With nothing to wait for when nothing is posted, a fixed one-second sleep gives any post
        // time to show up.
        Thread.sleep(1000);

        assertEquals(posted, server.logPackages().size());
        // No log files remain either, so disabled events are not written to disk at all.
        assertEquals(0, logFiles(DemoSolution.KEY).length);
    }

    /** A flush with no session, as a second MapControl's onDestroy makes, posts nothing again. */
    @Test
    public void aPackageIsPostedOnce() {
        SdkServer server = DemoSolution.server();
        assertNull(DemoSolution.load(DemoSolution.KEY));
        LogManager.getInstance().flush();
        // The two flushes after the first load clear what it left before the counted part starts.
        LogManager.getInstance().flush();
        DemoSolution.idleUntil(() -> logFiles(DemoSolution.KEY).length == 0);

        // A second load starts a new session, whose single package the count below expects.
        assertNull(DemoSolution.load(DemoSolution.KEY));
        int posted = server.logPackages().size();
        LogManager.getInstance().flush();
        DemoSolution.idleUntil(() -> logFiles(DemoSolution.KEY).length == 0);
        LogManager.getInstance().flush();
        DemoSolution.idleUntil(() -> logFiles(DemoSolution.KEY).length == 0);

        // posted + 1: the first flush sends the package and the second, with no session, sends
        // nothing.
        assertEquals(posted + 1, server.logPackages().size());
    }

    /** The server answers 403 for a key it has no data for: the stored package is dropped. */
    @Test
    public void forbiddenDropsStoredLogs() {
        SdkServer server = DemoSolution.server();
        // The nodata key's load returns an error, yet a log package is still written for that key.
        assertNotNull(DemoSolution.load("nodata"));
        // With logging switched on, the flush below writes one package for this key, as the file
        // count shows.
        QuadaRix.disableEventLogging(false);

        LogManager.getInstance().flush();
        // Right after flush the package is a file on disk. It then has to disappear, which after a
        // 403 means it was dropped rather than kept for another try.
        assertEquals(1, logFiles("nodata").length);
        DemoSolution.idleUntil(() -> logFiles("nodata").length == 0);
        // The post went to the key's own logPackage path, so the drop followed a real answer from
        // the server.
        assertTrue(server.requests().stream().anyMatch(r -> r.getPath().equals("/nodata/api/logPackage")));
    }

    private static void search() {
        List<?>[] found = {null};
        QuadaRix.getLocationsAsync(new MPQuery.Builder().build(), new MPFilter.Builder().build(),
                (locations, error) -> found[0] = locations);
        DemoSolution.idleUntil(() -> found[0] != null);
    }

    private static File[] logFiles(String key) {
        // Each key has its own logs directory. listFiles returns null, not an empty array, when
        // the directory doesn't exist.
        return FileUtils.getFilesDirectory(key + File.separator + "logs").listFiles();
    }
}
