/*
 * Callback interface through which a data set cache reports being added to or removed from
 * management.
 */
package com.quadarix.core;

public interface MPDataSetCacheListener {
    /**
     * Called when a data set is added to the managed data sets (status 0) or removed (status 1).
     */
    void onDataSetStatusChanged(MPDataSetCache dataSetCache, int status);
}
