package com.quadarix.core;

import android.content.Context;

import androidx.annotation.NonNull;

import com.quadarix.core.errors.MIError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registry of cached datasets keyed by dataset id. The map is static and shared by all instances.
 * initialize must run before getInstance.
 */
public class MPDataSetCacheManager {

    // Member variables
    private static MPDataSetCacheManager instance;
    private static final HashMap<String, MPDataSetCache> dataSets = new HashMap<>();
    private final ArrayList syncListeners = new ArrayList();
    private final ArrayList listeners = new ArrayList();
    private static boolean initialized = false;

    /**
     * Once the gateway is known, synchronization of all managed datasets restarts, not only of the
     * one that fetched it. Without one nothing restarts, so a failing fetch is not repeated.
     */
    private void onError(MIError error) {
        if (UrlClient.getGateway() != null) {
            synchronizeDataSets();
        }
    }

    /**
     * With offline not allowed this only reports status 3. With no gateway it only fetches the
     * gateway and does no sync itself. While the dataset syncs it only asks for one more round.
     * Otherwise it reports 1 and runs the scoping task.
     */
    private void syncDataSet(MPDataSetCache dataSetCache){
        if (QuadaRix.isOnline()) {
            if( UrlClient.getGateway() == null ) {
                UrlClient.fetchGateway(dataSetCache.getDataSetId(), this::onError);
            } else if (dataSetCache.getOperations().beginSync()) {
                notifySyncStatus(dataSetCache, 1);
                DownloadTask scopingTask = dataSetCache.createScopingTask();
                // Captured now so the scoping result and the downloads act on the same item.
                MPDataSetCacheItem item = dataSetCache.getCacheItem();
                scopingTask.addListener((state) -> onScopingResult(dataSetCache, item, state));
                // The completion callback may start another full sync round for this dataset if it
                // still needs a resync.
                scopingTask.execute(null, () -> syncIfNeeded(dataSetCache));
            }
        } else {
            notifySyncStatus(dataSetCache, 3);
        }
    }

    /**
     * Start synchronizing the given DataSet objects.
     */
    public void synchronizeDataSets(@NonNull List<MPDataSetCache> dataSetCacheList) {
        for(MPDataSetCache dataSetCache : dataSetCacheList) {
            syncDataSet(dataSetCache);
        }
    }

    private void onScopingResult(MPDataSetCache dataSetCache, MPDataSetCacheItem item,  TaskState state) {
        handleScopingResult(state, dataSetCache, item);
    }

    private void syncIfNeeded( MPDataSetCache dataSetCache) {
        // The round has ended (its tiles may still be unpacking): work waiting for it runs now.
        dataSetCache.getOperations().endSync();
        if( dataSetCache.needsResync() )
            syncDataSet( dataSetCache );
    }

    /**
     * Start synchronizing all managed DataSet objects.
     */
    public void synchronizeDataSets() {
        synchronizeDataSets(getManagedDataSets());
    }

    /**
     * Only FINISHED counts as success. On failure the state is only logged and no further status
     * reaches sync listeners.
     */
    private void handleScopingResult(TaskState state, MPDataSetCache dataSetCache, MPDataSetCacheItem item) {
        boolean success = state == TaskState.FINISHED;

        //If scoping was a success start job
        if(success){
            MPDebugLog.LogI("MPDataSetCacheManager", "Scoping task done");
            LogEventBuilder logEvent = LogEventBuilder.create(LogDomain.DATASET_MANAGER, Event.DATASET_SYNCHRONIZED)
                    .putParameter("sync_scope", scopeName(dataSetCache.getScope()));
            LogManager.getInstance().addEntry(logEvent);

            DownloadAllTask dataSetDownloadTask = new DownloadAllTask(item);
            // The first callback marks the item COMPLETED; the second finishes the sync.
            dataSetDownloadTask.execute(() -> MPDataSetCacheManager.markItemCompleted(item), () -> onDownloadsDone(dataSetCache, item));
        }
        else {
            MPDebugLog.LogE("MPDataSetCacheManager", "Scoping task failed with status: " + state.toString());
        }
    }

    private void onDownloadsDone(MPDataSetCache dataSetCache, MPDataSetCacheItem item){
        finishSync(dataSetCache, item);
    }

    private static void markItemCompleted(MPDataSetCacheItem item) {
        item.setStatus(MPDataSetCacheItem.STATUS_COMPLETED);
    }

    /**
     * Status and timestamp are set before the dataset list is written, so the saved JSON includes
     * them. Status 2 is reported now when there are no tiles, otherwise when the tile task ends.
     */
    private void finishSync(MPDataSetCache dataSetCache, MPDataSetCacheItem item) {
        item.setStatus(MPDataSetCacheItem.STATUS_FINISHED);
        item.setTimestamp(System.currentTimeMillis());
        FileUtils.writeJsonFile("datasets", null, getManagedDataSets());

        if (dataSetCache.includesTiles() && !dataSetCache.getTileArchiveUrls().isEmpty() ) {
            DownloadTileTask downloadTilesTask = new DownloadTileTask( dataSetCache );
            downloadTilesTask.addListener((state) -> onDownloadFinished(dataSetCache, state));
            downloadTilesTask.execute(null, null);
        }
        else {
            notifySyncStatus(dataSetCache, 2);
        }

        // Delete cached data that falls outside the current scope
        item.deleteCacheForScope(dataSetCache.getScope());
    }

    /**
     * Reports 2 whatever state the tile task ended in.
     */
    private void onDownloadFinished(MPDataSetCache dataSetCache, TaskState state) {
        if (state != TaskState.EXECUTING) {
            notifySyncStatus(dataSetCache, 2);
        }
    }

    /**
     * Only a FINISHED scoping task gives size callbacks; other datasets are skipped without
     * notice.
     */
    private static void notifySizeResult(MPDataSetCacheManagerSizeListener listener, MPDataSetCache dataSetCache, TaskState state) {
        if (state == TaskState.FINISHED) {
            listener.onDataSetCacheSizeReady(dataSetCache);
            listener.onDataSetCacheItemSizeReady(dataSetCache.getCacheItem());
        }
    }

    private static void notifySizesDone( MPDataSetCacheManagerSizeListener listener ) {
        listener.onGettingSyncSizesDone();
    }

    private void notifySyncStatus(MPDataSetCache dataSetCache, int status) {
        for (MPDataSetCacheSyncListener listener : (ArrayList<MPDataSetCacheSyncListener>)syncListeners) {
            listener.onDataSetSyncStatusChanged(dataSetCache, status);
        }
    }

    /**
     * A null read means nothing is saved and the map is left as is; entries sharing an id replace
     * earlier ones.
     */
    private void loadDataSets() {
        List<MPDataSetCache> dsList = FileUtils.readDataSets();

        if (dsList == null) {
            return;
        }
        for (MPDataSetCache dataSetCache : dsList) {
            dataSets.put(dataSetCache.getDataSetId(), dataSetCache);
        }
    }

    /**
     * These names go into the sync_scope log parameter; any other scope logs as no_scope.
     */
    private String scopeName( MPDataSetCacheScope scope ){
        String scopeString;
        switch (scope) {
            case FULL:
                scopeString = "full";
                break;
            case DETAILED:
                scopeString = "detailed";
                break;
            case BASIC:
                scopeString = "basic";
                break;
            default:
                scopeString = "no_scope";
                break;
        }
        return scopeString;
    }

    /**
     * Saved datasets are loaded once, when the singleton is first created.
     */
    private MPDataSetCacheManager() {
        if(!LanguageManager.isInitialized())
            LanguageManager.initialize();

        loadDataSets();
    }

    //----------------------------- Public Methods -----------------------------

    public static MPDataSetCacheManager getInstance() {
        // File paths are set up in initialize, so an instance cannot be used before it.
        if(!initialized) {
            throw new IllegalStateException("MPDataSetCacheManager must be initialized before calling getInstance()");
        }
        if (instance == null) {
            instance = new MPDataSetCacheManager();
        }
        return instance;
    }

    /**
     * Initialize the MPDataSetCacheManager. This is required before any MPDataSetCache objects are used
     * or loaded.
     * @param context  The context.
     */
    public static void initialize( Context context ) {
        FileUtils.initPaths(context);
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Adds the dataset with the given ID to the list of managed dataset objects.
     * If the dataset is already added to the list, an existing MPDataSetCache object is returned.
     */
    public MPDataSetCache addDataSetWithCachingScope(@NonNull String dataSetId, @NonNull MPDataSetCacheScope scope) {
        // An existing entry is returned as is and the scope argument is ignored.
        MPDataSetCache existingDataSet = dataSets.get(dataSetId);
        if (existingDataSet != null) {
            return existingDataSet;
        }

        LogEventBuilder logEvent = LogEventBuilder.create(LogDomain.DATASET_MANAGER, Event.DATASET_ADDED)
                .putParameter("sync_scope", scopeName(scope));
        LogManager.getInstance().addEntry(logEvent);

        DataSetFileCache dataSetFileCache = new DataSetFileCache(dataSetId);
        MPDataSetCache newDataSetCache = new MPDataSetCache(dataSetId, dataSetFileCache, scope);

        dataSets.put(dataSetId, newDataSetCache);

        // Status 0 means added; removal reports 1.
        for (MPDataSetCacheListener listener: (ArrayList<MPDataSetCacheListener>)listeners) {
            listener.onDataSetStatusChanged(newDataSetCache, 0);
        }

        return newDataSetCache;
    }

    public void addMPDataSetCacheListener(MPDataSetCacheListener listener) {
        // Duplicates are ignored so each listener gets an event once.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void addMPDataSetCacheSyncListener(MPDataSetCacheSyncListener listener) {
        if (syncListeners.contains(listener)) {
            return;
        }
        syncListeners.add(listener);
    }

    /**
     * Returns the MPDataSetCache object of the dataset with the given ID. If no object has been
     * created for the dataset ID, null is returned.
     */
    public MPDataSetCache getDataSetByID(String dataSetID) {
        return dataSets.get(dataSetID);
    }

    /**
     * Returns the list of managed dataset objects.
     */
    public List<MPDataSetCache> getManagedDataSets() {
        // Returns a new list each call, in HashMap order, which is not stable across additions.
        List<MPDataSetCache> dataSetCacheList = new ArrayList<>();
        for (Map.Entry<String, MPDataSetCache> entry : dataSets.entrySet()) {
            dataSetCacheList.add(entry.getValue());
        }
        return dataSetCacheList;
    }

    /**
     * Get the data set sync sizes.
     * @param dataSetCaches   {@link List} of {@link MPDataSetCache} objects for which the sync sizes
     *                        should be computed.
     * @param listener {@link MPDataSetCacheManagerSizeListener} that will receive callbacks during
     *                 the size computing process.
     */
    public void getSyncSizesForDataSetCaches(@NonNull List<MPDataSetCache> dataSetCaches, MPDataSetCacheManagerSizeListener listener) {
        // The will-start callback fires once, and the done callback once the last task has ended
        // (at once for an empty list).
        listener.onGettingSyncSizesWillStart();

        ArrayList<DownloadTaskBase> sizeDownloadTasks = new ArrayList<>();

        // Create a size task for each dataset //
        for (MPDataSetCache dataSetCache : dataSetCaches) {

            DownloadTaskBase sizeTask = dataSetCache.createScopingTask();
            sizeTask.addListener((state) -> MPDataSetCacheManager.notifySizeResult(listener, dataSetCache, state));

            sizeDownloadTasks.add(sizeTask);
        }

        if (sizeDownloadTasks.isEmpty()) {
            notifySizesDone(listener);
        }
        AtomicInteger remaining = new AtomicInteger(sizeDownloadTasks.size());

        // Run all size tasks //
        for (DownloadTaskBase downloadTask : sizeDownloadTasks) {
            downloadTask.execute(null, () -> {
                if (remaining.decrementAndGet() == 0) {
                    MPDataSetCacheManager.notifySizesDone( listener );
                }
            });
        }
    }

    /**
     * Removes a MPDataSetCache object from the list of managed dataset objects and deletes its
     * cached data from the storage location.
     */
    public void removeDataSetCache(@NonNull MPDataSetCache dataSetCache) {
        dataSets.remove(dataSetCache.getDataSetId());

        LogEventBuilder logEvent = LogEventBuilder.create(LogDomain.DATASET_MANAGER, Event.DATASET_REMOVED)
                .putParameter("sync_scope", scopeName(dataSetCache.getScope()));
        LogManager.getInstance().addEntry(logEvent);

        // Rewrites the saved list without this dataset; when nothing is saved the file is left
        // untouched.
        List<MPDataSetCache> savedDataSets = FileUtils.readDataSets();
        if (savedDataSets != null) {
            synchronized (this) {
                MPDataSetCache existingEntry = null;
                for (MPDataSetCache dataSetCacheEntry : savedDataSets) {
                    if (dataSetCacheEntry.getDataSetId().equals(dataSetCache.getDataSetId())) {
                        existingEntry = dataSetCacheEntry;
                    }
                }
                if (existingEntry != null) {
                    savedDataSets.remove(existingEntry);
                }
            }
            FileUtils.writeJsonFile("datasets", null, savedDataSets);
        }

        FileUtils.deleteByName(dataSetCache.getDataSetId());

        for (MPDataSetCacheListener listener : (ArrayList<MPDataSetCacheListener>)listeners) {
            listener.onDataSetStatusChanged(dataSetCache, 1);
        }
    }

    public void removeListeners() {
        listeners.clear();
        syncListeners.clear();
    }

    public void removeMPDataSetCacheListener(MPDataSetCacheListener listener) {
        listeners.remove(listener);
    }

    public void removeMPDataSetCacheSyncListener(MPDataSetCacheSyncListener listener) {
        syncListeners.remove(listener);
    }

}
