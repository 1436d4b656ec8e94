/*
 * Package-internal callback through which a stored-state fetch returns its updates or its error.
 */
package com.quadarix.livedata;

import com.quadarix.core.errors.MIError;

import java.util.List;

interface OnLiveUpdatesResultListener {
    /**
     * Called with the live updates fetched, or with null and the error that stopped the fetch.
     */
    void onResult(List<LiveUpdate> liveUpdates, MIError error);
}
