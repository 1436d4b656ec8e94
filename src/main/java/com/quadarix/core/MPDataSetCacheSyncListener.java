/*
 * Single callback that reports a data set cache's synchronisation status as an integer code.
 */
package com.quadarix.core;

public interface MPDataSetCacheSyncListener {
    /**
     * Called when a data set's synchronisation has started (status 1), is done (status 2), or
     * could not run because offline data is not allowed (status 3).
     */
    void onDataSetSyncStatusChanged(MPDataSetCache dataSetCache, int status);
}
