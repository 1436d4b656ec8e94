/*
 * Describes one data set kept on the device and coordinates syncing it. The id and the cache item
 * are saved with Gson. createScopingTask fetches the resource manifest and stores it in the cache
 * item, and the tile helpers turn that manifest into archive URLs and local paths. The nested
 * Operations object is built on demand and never saved; it lets one sync run at a time, queues
 * work until that sync ends and remembers a sync asked for meanwhile.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A data set kept on the device: its id, the scope of what is kept and the cache item that holds
 * the data set's resource manifest and files. Saved in the "datasets" file.
 */
public class MPDataSetCache {

    @SerializedName("dataSetId") private final String dataSetId;
    @SerializedName("cacheItem") private final MPDataSetCacheItem cacheItem;

    // Not saved: a loaded data set starts with no sync running.
    private transient Operations operations;

    /**
     * The cache item gets the same id, so the two always name one data set.
     */
    MPDataSetCache(String dataSetId, DataSetFileCache fileCache, MPDataSetCacheScope scope) {
        this.dataSetId = dataSetId;
        this.cacheItem = new MPDataSetCacheItem(dataSetId, fileCache, scope);
    }

    public String getDataSetId() {
        return dataSetId;
    }

    public MPDataSetCacheScope getScope() {
        return cacheItem.getScope();
    }

    public MPDataSetCacheItem getCacheItem() {
        return cacheItem;
    }

    final DataSetFileCache getFileCache() {
        return cacheItem.getFileCache();
    }

    final MPUrlResourceCollection getUrlResources() {
        return cacheItem.getUrlResourceCollection();
    }

    /**
     * Fetches the data set's resource manifest into the data set's folder. When it has FINISHED,
     * the manifest (the new one, or the stored one the server did not replace) is the cache
     * item's resource collection, before other state listeners run.
     */
    final DownloadTask createScopingTask() {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("solutionId", dataSetId);
        // The data set id fills the solutionId slot of the URL template.
        String url = new MPUriTemplate("https://api.sync-service.example/sync/manifest?solutionId={solutionId}&v=5").generate(params);
        // The file name comes from the URL alone, so every scoping fetch of one data set writes
        // the same file.
        String fileName = DataSetFileCache.getFileName(url);

        DownloadTask task = new DownloadTask(url, fileName, getFileCache().getDirectoryPath());
        task.addListener((state) -> onScopingStateChanged(state, fileName));
        return task;
    }

    private void onScopingStateChanged(TaskState state, String fileName) {
        if (state == TaskState.FINISHED) {
            MPUrlResourceCollection manifest = FileUtils.readJsonFile(fileName, getFileCache().getDirectoryPath(), MPUrlResourceCollection.class);
            // On null, the cache item keeps its previous manifest.
            if (manifest != null) {
                cacheItem.setUrlResourceCollection(manifest);
            }
        }
    }

    /**
     * @return Whether a sync of this data set was asked for while one was running; asking clears
     * it.
     */
    final boolean needsResync() {
        return getOperations().takeResync();
    }

    final boolean includesTiles() {
        return getScope().typeIsIncluded(MPUrlResourceGroupType.TYPE_TILES);
    }

    /**
     * @return The URLs of the manifest's tile archives; empty without a manifest or tiles group.
     */
    final List<String> getTileArchiveUrls() {
        MPUrlResourceCollection resources = getUrlResources();
        MPUrlResourceGroup tiles = resources == null ? null : resources.findResourceGroup(MPUrlResourceGroupType.TYPE_TILES);
        return tiles == null ? Collections.emptyList() : tiles.getUrls();
    }

    /**
     * @return The downloaded tile archives, as paths relative to the files root.
     */
    final List<String> getTileArchivePaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (String url : getTileArchiveUrls()) {
            // Each path is the data set's directory, then the tiles group's name, then the file
            // name DataSetFileCache derives from the URL, joined by the platform separator.
            paths.add(getFileCache().getDirectoryPath() + File.separator + MPUrlResourceGroupType.TYPE_TILES.getName()
                    + File.separator + DataSetFileCache.getFileName(url));
        }
        return paths;
    }

    final synchronized Operations getOperations() {
        // The field is transient, so a data set loaded from the file arrives with it null; the
        // synchronized method builds exactly one.
        if (operations == null) {
            operations = new Operations();
        }
        return operations;
    }

    /**
     * @return Whether no sync of this data set is running.
     */
    final boolean isReady() {
        return getOperations().isReady();
    }

    /**
     * Keeps track of the data set's running sync and of the work that waits for it to end.
     */
    static final class Operations {
        private boolean syncing;
        private boolean resync;
        private final ArrayList<Runnable> waiting = new ArrayList<>();

        synchronized boolean isReady() {
            return !syncing;
        }

        /**
         * Runs the task at once when no sync is running, else when it ends, on the executor or,
         * with none, on the thread that ends it.
         */
        void runWhenReady(Executor executor, Runnable task) {
            // With an executor, running the wrapper only submits the task, so queued tasks are
            // handed off rather than run by the thread that ends the sync.
            Runnable run = executor == null ? task : () -> executor.execute(task);
            // The check and the enqueue share the lock, so a task cannot be queued after endSync
            // has emptied the list.
            synchronized (this) {
                if (syncing) {
                    waiting.add(run);
                    return;
                }
            }
            // Run outside the lock, so a task that calls back into Operations does not hold up
            // other threads meanwhile.
            run.run();
        }

        /**
         * @return Whether a sync may start; when one is running, it is asked to run once more.
         */
        synchronized boolean beginSync() {
            // For example, a second sync asked for during the first returns false and sets resync;
            // after endSync, needsResync returns true once and false after that.
            if (syncing) {
                resync = true;
                return false;
            }
            syncing = true;
            return true;
        }

        void endSync() {
            ArrayList<Runnable> ready;
            synchronized (this) {
                // resync is left set here; only takeResync clears it.
                syncing = false;
                // Copied and cleared under the lock, then run outside it in the order queued.
                // Tasks queued during these runs see syncing as false and run at once, unless a
                // new sync has begun.
                ready = new ArrayList<>(waiting);
                waiting.clear();
            }
            for (Runnable r : ready) {
                r.run();
            }
        }

        synchronized boolean takeResync() {
            boolean result = resync;
            resync = false;
            return result;
        }
    }
}
