/*
 * Callback for the active live data fetch that the manager starts.
 */
package com.quadarix.livedata;

public interface OnActiveLiveDataResultListener {
    /**
     * Called with the data set's active live data, or null when it could not be had.
     */
    void onDataReceived(ActiveLiveDataModel model);
}
