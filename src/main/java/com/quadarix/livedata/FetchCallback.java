/*
 * Handles the asynchronous HTTP result of a live-data state request. On success, the
 * LiveDataFetcher that sent the request parses the body into a list of LiveUpdate objects. On
 * failure, an MIError is built from the status. The listener is called with either a list and a
 * null error, or null and an error.
 */
package com.quadarix.livedata;

import com.quadarix.core.MPDebugLog;
import com.quadarix.core.errors.MIError;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The callback of LiveDataFetcher.fetchState(). A transport failure and an unparseable body both
 * report error 6005. 304, 400 and 403 report their own errors; any other non-success status
 * reports error 6005 with that status.
 */
final class FetchCallback implements Callback {
    final LiveDataFetcher owner;
    final OnLiveUpdatesResultListener listener;
    /**
     * Kept only so an HTTP error log can include the requested URL.
     */
    final Request request;

    FetchCallback(LiveDataFetcher owner, OnLiveUpdatesResultListener listener, Request req) {
        this.owner = owner;
        this.listener = listener;
        this.request = req;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        MPDebugLog.LogE("d", new StringBuilder("Call failed - ").append(call.toString()).toString());
        listener.onResult(null, new MIError(MIError.LIVEDATA_STATE_NETWORK_FAILURE));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        MIError err = null;
        final List<LiveUpdate> entries;

        if (response.isSuccessful()) {
            // parseUpdatesOf returns null for a body under two characters or one Gson rejects,
            // which is why a null here becomes an error and not an empty result.
            entries = LiveDataFetcher.parseUpdatesOf(owner, response.body().string());
            if (entries != null) {
                listener.onResult(entries, null);
            } else {
                listener.onResult(null, new MIError(MIError.LIVEDATA_STATE_NETWORK_FAILURE));
            }
        } else {
            MPDebugLog.LogE("d", new StringBuilder("HTTP Error: ")
                            .append(response.code())
                            .append("url: ")
                            .append(request.url()).toString()
            );

            switch (response.code()) {
                case 304: // Not modified
                    err = new MIError(MIError.LIVEDATA_NOT_MODIFIED, "Live data not modified");
                    break;
                case 400: // Bad request
                    // Uses code 20 directly. Its message puts the blame on the topic sent in the
                    // query string.
                    err = new MIError(20, "Topics sent to server was invalid");
                    break;
                case 403: // Forbidden
                    // The HTTP status is passed along with the error code, as in the default
                    // branch.
                    err = new MIError(MIError.INVALID_API_KEY, response.code());
                    break;
                default:
                    err = new MIError(MIError.LIVEDATA_STATE_NETWORK_FAILURE, response.code());
                    break;
            }

            listener.onResult(null, err);
        }
        // Closes the response after the listener has been called in either branch. onFailure has
        // no response to close.
        response.close();
    }
}
