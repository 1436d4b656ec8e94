/*
 * Exercises MPDataSetCacheManager on the demo data set served from stubs/data. Each test goes
 * through load, which calls QuadaRix.load and only then registers listeners that turn every status
 * and sync callback into a string in events. rescope swaps in a data set of another scope, and
 * awaitSync or DemoSolution.idleUntil runs the main looper until the expected event arrives. The
 * asserts then check the event order, the sizes the sync reports and the files left on disk.
 * destroy resets the shared singletons after each test so that no listener, data set or
 * unreachable server carries over into the next test.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.quadarix.core.errors.MIError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The demo data set through MPDataSetCacheManager, once QuadaRix.load has added it with the basic
 * scope. The sizes come from stubs/data/demo/manifest.json.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSetCacheTest {

    /**
     * Relative paths inside the data set's folder, read through file(). DATA and IMAGE are present
     * after any sync. EXTERNAL_IMAGE is present only under the DETAILED and FULL scopes, and TILE
     * only under FULL.
     */
    private static final String DATA = "api_sync-service_example_sync_solutions?solutionId=demo&v=5";
    private static final String IMAGE = "images/assets_example_icons_canteen_png";
    private static final String EXTERNAL_IMAGE = "images/assets_example_icons_coffee-special_png";
    private static final String TILE = "tiles/default/0/17/69249/40717.png";

    /**
     * Synchronized because the manager's listeners may add to it from sync threads while the test
     * thread reads it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void destroy() {
        // Runs even when a test fails. It clears QuadaRix, makes the server reachable again and
        // removes the listeners and data sets that this test added to the singleton manager;
        // otherwise the next test's events list would also receive this test's callbacks.
        QuadaRix.destroy();
        DemoSolution.server().setReachable(true);
        MPDataSetCacheManager manager = MPDataSetCacheManager.getInstance();
        manager.removeListeners();
        for (MPDataSetCache dataSet : manager.getManagedDataSets()) {
            manager.removeDataSetCache(dataSet);
        }
    }

    /** A file of the demo data set's folder. */
    private static File file(String path) {
        // An empty path gives the data set's folder itself, which is how file("") is used to
        // measure or check the whole cache.
        return FileUtils.getFile(DemoSolution.KEY + File.separator + path, null);
    }

    /**
     * Recursive byte count. A directory's own length() is replaced by the sum of its children. A
     * missing file has length 0 and listFiles null, so it counts 0, and an empty directory also
     * sums to 0.
     */
    private static long size(File file) {
        long size = file.length();
        File[] children = file.listFiles();
        if (children != null) {
            size = 0;
            for (File child : children) {
                size += size(child);
            }
        }
        return size;
    }

    /** Loads the demo key and registers the event recorders; returns the manager. */
    private MPDataSetCacheManager load() {
        // Listeners are added only after the load, so the status event that QuadaRix.load causes
        // by adding the data set is never recorded, and each test's events start with its own
        // actions.
        assertNull(DemoSolution.load(DemoSolution.KEY));
        MPDataSetCacheManager manager = MPDataSetCacheManager.getInstance();
        // Each event string has the form "status <id> <code>" or "sync <id> <code>", so the tests
        // can compare whole sequences with List.of.
        manager.addMPDataSetCacheListener((dataSet, status) -> events.add("status " + dataSet.getDataSetId() + " " + status));
        manager.addMPDataSetCacheSyncListener((dataSet, status) -> events.add("sync " + dataSet.getDataSetId() + " " + status));
        return manager;
    }

    /** Replaces the demo data set (its files go too) with one of the given scope. */
    private static MPDataSetCache rescope(MPDataSetCacheManager manager, MPDataSetCacheScope scope) {
        // Removing first deletes the data set's files and reports "status demo 1", as
        // removingDeletesFilesAndTellsListener shows; the add then reports "status demo 0".
        manager.removeDataSetCache(manager.getDataSetByID(DemoSolution.KEY));
        return manager.addDataSetWithCachingScope(DemoSolution.KEY, scope);
    }

    private void awaitSync() {
        // Status 2 is the last sync event the tests wait for; under the FULL scope the tiles are
        // already unpacked when it arrives.
        DemoSolution.idleUntil(() -> events.contains("sync demo 2"));
    }

    @Test
    public void basicScopeSynchronisesDataAndImages() {
        MPDataSetCacheManager manager = load();
        MPDataSetCache dataSet = manager.getDataSetByID(DemoSolution.KEY);
        assertEquals(Collections.singletonList(dataSet), manager.getManagedDataSets());
        assertEquals(MPDataSetCacheScope.BASIC, dataSet.getScope());

        // Synchronises every managed data set; here only the demo one, which is already at the
        // BASIC scope from the load.
        manager.synchronizeDataSets();
        awaitSync();

        // Status 1 comes first and status 2 ends the sync, with no status events in between,
        // because the data set's scope did not change.
        assertEquals(List.of("sync demo 1", "sync demo 2"), events);
        MPDataSetCacheItem item = dataSet.getCacheItem();
        assertEquals(DemoSolution.KEY, item.getId());
        // 22002 bytes is the BASIC sync size. DETAILED reports 22096, which is 94 more, and FULL
        // reports 23728, which is 1632 more than DETAILED.
        assertEquals(22002, item.getSyncSize());
        assertTrue(item.getTimestamp() > 0);
        assertTrue(file(DATA).isFile());
        assertTrue(file(IMAGE).isFile());
        // The BASIC scope skips external images and tiles, so neither the coffee icon nor a tiles
        // folder exists after the sync.
        assertFalse(file(EXTERNAL_IMAGE).exists());
        assertFalse(file("tiles").exists());
        // The reported cache size must equal the bytes actually on disk under the folder, as
        // summed by size().
        assertEquals(size(file("")), item.getCacheSize());
        // What a new start of the manager reads back.
        List<MPDataSetCache> saved = FileUtils.readDataSets();
        assertEquals(DemoSolution.KEY, saved.get(0).getDataSetId());
        assertEquals(22002, saved.get(0).getCacheItem().getSyncSize());
    }

    @Test
    public void fullScopeAlsoTakesExternalImagesAndTiles() {
        MPDataSetCacheManager manager = load();
        MPDataSetCache dataSet = rescope(manager, MPDataSetCacheScope.FULL);
        // The status events come from rescope: 1 for the removed BASIC data set, then 0 for the
        // new FULL one.
        assertEquals(List.of("status demo 1", "status demo 0"), events);
        events.clear();
        // This second listener runs after the recording one for each sync callback, so every
        // "sync" entry is followed by whether the tile file exists at that moment.
        manager.addMPDataSetCacheSyncListener((cache, status) -> events.add("tile " + file(TILE).isFile()));

        manager.synchronizeDataSets(Collections.singletonList(dataSet));
        awaitSync();

        // The sync is done once the tiles are unpacked where the map reads them.
        assertEquals(List.of("sync demo 1", "tile false", "sync demo 2", "tile true"), events);
        // 23728 is 1632 bytes above the DETAILED size, which the tiles account for.
        assertEquals(23728, dataSet.getCacheItem().getSyncSize());
        assertTrue(file(IMAGE).isFile());
        assertTrue(file(EXTERNAL_IMAGE).isFile());
    }

    @Test
    public void syncSizesReachTheListener() {
        MPDataSetCacheManager manager = load();
        MPDataSetCache dataSet = rescope(manager, MPDataSetCacheScope.DETAILED);
        events.clear();

        manager.getSyncSizesForDataSetCaches(Collections.singletonList(dataSet), sizeRecorder());
        // Size requests run asynchronously for a non-empty list, so the test waits for "done".
        DemoSolution.idleUntil(() -> events.contains("done"));

        // External images, no tiles.
        assertEquals(List.of("start", "data set demo 22096", "item demo 22096", "done"), events);
        assertFalse(file(EXTERNAL_IMAGE).exists());
    }

    @Test
    public void syncSizesAreDoneOnceEveryDataSetHasAnswered() {
        MPDataSetCacheManager manager = load();
        MPDataSetCache dataSet = rescope(manager, MPDataSetCacheScope.DETAILED);
        MPDataSetCache unknown = manager.addDataSetWithCachingScope("unknown", MPDataSetCacheScope.DETAILED);
        events.clear();

        // With an empty list both callbacks fire at once, within the call; no idling is needed
        // before the assert.
        manager.getSyncSizesForDataSetCaches(Collections.emptyList(), sizeRecorder());
        assertEquals(List.of("start", "done"), events);
        events.clear();

        // The server has no manifest for the unknown data set, so only the demo's sizes come.
        manager.getSyncSizesForDataSetCaches(List.of(unknown, dataSet), sizeRecorder());
        DemoSolution.idleUntil(() -> events.contains("done"));
        // The unknown data set produces no size callbacks at all, and "done" still comes once the
        // demo data set has answered.
        assertEquals(List.of("start", "data set demo 22096", "item demo 22096", "done"), events);
    }

    private MPDataSetCacheManagerSizeListener sizeRecorder() {
        return new MPDataSetCacheManagerSizeListener() {
            @Override
            public void onGettingSyncSizesWillStart() {
                events.add("start");
            }

            @Override
            public void onDataSetCacheSizeReady(MPDataSetCache cache) {
                events.add("data set " + cache.getDataSetId() + " " + cache.getCacheItem().getSyncSize());
            }

            @Override
            public void onDataSetCacheItemSizeReady(MPDataSetCacheItem item) {
                events.add("item " + item.getId() + " " + item.getSyncSize());
            }

            @Override
            public void onGettingSyncSizesDone() {
                events.add("done");
            }
        };
    }

    @Test
    public void tileArchivesOfALevelKeepOneLevelPrefixAndTheirTimes() throws IOException {
        MPDataSetCacheManager manager = load();
        MPDataSetCache dataSet = manager.addDataSetWithCachingScope("levels", MPDataSetCacheScope.FULL);
        // Two tile archives on level 3. The manager derives local archive paths from these URLs,
        // and getTileArchivePaths lists them.
        dataSet.getCacheItem().setUrlResourceCollection(MPJsonParser.parse("{\"resources\": [{\"type\": \"tiles\", \"urls\": ["
                + "\"https://assets.example/tiles/3/a.zip\", \"https://assets.example/tiles/3/b.zip\"]}]}", MPUrlResourceCollection.class));
        // The archives as the sync stores them; a tile time in even seconds, as an archive keeps it.
        long time = 1_600_000_000_000L;
        // Each stored archive path ends in "a_zip" or "b_zip", which picks the tile name written
        // into it.
        for (String archive : dataSet.getTileArchivePaths()) {
            zip(FileUtils.getFile(archive, null), archive.endsWith("a_zip") ? "a.png" : "b.png", time);
        }
        List<TaskState> states = Collections.synchronizedList(new ArrayList<>());
        DownloadTileTask task = new DownloadTileTask(dataSet);
        task.addListener(states::add);

        // The test waits for the second TaskState and expects it to be FINISHED after both
        // archives are unpacked.
        task.execute(null, null);
        DemoSolution.idleUntil(() -> states.size() == 2);

        assertEquals(TaskState.FINISHED, states.get(1));
        File tiles = FileUtils.getFile(dataSet.getFileCache().getDirectoryPath() + File.separator + "tiles", null);
        // Each tile is stored under the level prefix "v3_" taken from the URL, once per tile, with
        // no subfolders.
        assertEquals(Set.of("v3_a.png", "v3_b.png"), Set.of(tiles.list()));
        // The unpacked file keeps the entry's time. 1_600_000_000_000 ms is a whole number of
        // 2-second units (800,000,000 of them), so a ZIP entry can hold it without rounding.
        assertEquals(time, new File(tiles, "v3_a.png").lastModified());
    }

    /** An archive of one tile, stored with its size (as the tile archives are). */
    private static void zip(File file, String name, long time) throws IOException {
        // Archive paths may point into folders that do not exist yet.
        file.getParentFile().mkdirs();
        byte[] content = name.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(content);
        ZipEntry entry = new ZipEntry(name);
        // A STORED entry must have its size and CRC set before putNextEntry, or ZipOutputStream
        // throws. Here the content is the tile name's bytes, for example 5 bytes for "a.png".
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(content.length);
        entry.setCrc(crc.getValue());
        entry.setTime(time);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(entry);
            zip.write(content);
            zip.closeEntry();
        }
    }

    @Test
    public void removingDeletesFilesAndTellsListener() {
        MPDataSetCacheManager manager = load();
        MPDataSetCache dataSet = manager.getDataSetByID(DemoSolution.KEY);
        manager.synchronizeDataSets();
        awaitSync();
        events.clear();

        manager.removeDataSetCache(dataSet);

        // Removal reports only status 1 and no sync event.
        assertEquals(List.of("status demo 1"), events);
        assertNull(manager.getDataSetByID(DemoSolution.KEY));
        assertTrue(manager.getManagedDataSets().isEmpty());
        // Removal deletes the whole folder and the saved list that FileUtils.readDataSets reads
        // back.
        assertFalse(file("").exists());
        assertTrue(FileUtils.readDataSets().isEmpty());
    }

    @Test
    public void synchronisedDataSetStartsOffline() {
        MPDataSetCacheManager manager = load();
        // Only the sync puts the data set's files on the device.
        MPDataSetCache dataSet = rescope(manager, MPDataSetCacheScope.BASIC);
        manager.synchronizeDataSets(Collections.singletonList(dataSet));
        awaitSync();
        QuadaRix.destroy();
        DemoSolution.offline();
        events.clear();

        // Starting from the synchronised files works offline, so the ready listener's error is
        // null.
        assertNull(DemoSolution.start(DemoSolution.KEY));

        assertTrue(QuadaRix.isReady());
        assertEquals("venue-demo", QuadaRix.getVenues().getDefaultVenue().getId());
        // The map's sized icon comes from the data set's image.
        Bitmap[] icon = {null};
        // The query asks for a 20×20 copy of the canteen image, which must come from the cached
        // IMAGE file because the device is offline.
        QuadaRix.getImageProvider().loadImageAsync("https://assets.example/icons/canteen.png?height=20&width=20",
                (image, error) -> icon[0] = image);
        DemoSolution.idleUntil(() -> icon[0] != null);
        // Offline, a sync only reports that it cannot run.
        manager.synchronizeDataSets();
        // The event is added synchronously, so it is asserted without idling.
        assertEquals(List.of("sync demo 3"), events);
    }

    @Test
    public void failedKeyCheckStartsFromSynchronisedDataSet() {
        MPDataSetCacheManager manager = load();
        MPDataSetCache dataSet = rescope(manager, MPDataSetCacheScope.BASIC);
        manager.synchronizeDataSets(Collections.singletonList(dataSet));
        awaitSync();
        QuadaRix.destroy();
        DemoSolution.server().setReachable(false);

        // The server refuses connections, yet loading still succeeds from the data set that was
        // synchronised before.
        assertNull(DemoSolution.start(DemoSolution.KEY));

        assertTrue(QuadaRix.isReady());
        assertEquals("venue-demo", QuadaRix.getVenues().getDefaultVenue().getId());
    }

    @Test
    public void failedKeyCheckWithoutDataSetReportsTheError() {
        MPDataSetCacheManager manager = load();
        manager.removeDataSetCache(manager.getDataSetByID(DemoSolution.KEY));
        QuadaRix.destroy();
        DemoSolution.server().setReachable(false);

        // Without a synchronised data set, the unreachable server leaves nothing to start from, so
        // the ready listener gets NETWORK_ERROR and QuadaRix stays not ready.
        MIError error = DemoSolution.start(DemoSolution.KEY);

        assertNotNull(error);
        assertEquals(MIError.NETWORK_ERROR, error.code);
        assertFalse(QuadaRix.isReady());
    }
}
