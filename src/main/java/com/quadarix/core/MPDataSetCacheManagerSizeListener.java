/*
 * Callbacks for computing data set sync sizes: one start call, then for each data set a report on
 * the set and one on its cache item, and a done call whenever a data set's size task ends.
 */
package com.quadarix.core;

public interface MPDataSetCacheManagerSizeListener {
    /**
     * Called once, before any size is computed.
     */
    void onGettingSyncSizesWillStart();

    /**
     * Called when the sync size of a data set is known.
     */
    void onDataSetCacheSizeReady(MPDataSetCache dataSetCache);

    /**
     * Called with the data set's cache item, whose getSyncSize() now holds the size.
     */
    void onDataSetCacheItemSizeReady(MPDataSetCacheItem dataSetCacheItem);

    /**
     * Called when a data set's size task has ended.
     */
    void onGettingSyncSizesDone();
}
