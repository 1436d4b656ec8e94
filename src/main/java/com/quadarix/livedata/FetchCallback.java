package com.quadarix.livedata;

import com.quadarix.core.MPDebugLog;
import com.quadarix.core.errors.MIError;

import java.io.IOException;
import java.util.List;

import tq.b0_2;
import tq.d0_2;

/**
 * A standalone form of the fetchState() callback. A transport failure and an unparseable body both
 * report error 6005. Only 304, 400 and 403 report their own errors.
 */
final class FetchCallback implements tq.f_2 {
    final LiveDataFetcher owner;
    final OnLiveUpdatesResultListener listener;
    final b0_2 request;

    FetchCallback(LiveDataFetcher owner, OnLiveUpdatesResultListener listener, b0_2 req) {
        this.owner = owner;
        this.listener = listener;
        this.request = req;
    }

    @Override
    public void onFailure(tq.e_2 call, IOException e) {
        MPDebugLog.LogE("d", new StringBuilder("Call failed - ").append(call.toString()).toString());
        // The IOException is dropped; only the call is logged.
        listener.onResult(null, new MIError(6005));
    }

    @Override
    public void onResponse(tq.e_2 call, d0_2 response) {
        MIError err = null;
        final List<LiveUpdate> entries;

        if (response.i0()) {
            // The body is parsed through the owner, so the result is null on any parse failure.
            entries = LiveDataFetcher.parseUpdatesOf(owner, response.b().s());
            if (entries != null) {
                listener.onResult(entries, null);
            } else {
                listener.onResult(null, new MIError(6005));
            }
        } else {
            MPDebugLog.LogE("d", new StringBuilder("HTTP Error: ")
                            .append(response.i())
                            .append("url: ")
                            .append(request.k()).toString()
            );

            switch (response.i()) {
                case 304: // Not modified
                    err = new MIError(6004, "Live data not modified");
                    break;
                case 400: // Bad request
                    err = new MIError(20, "Topics sent to server was invalid");
                    break;
                case 403: // Forbidden
                    err = new MIError(100, response.i());
                    break;
            }

            if (err != null) {
                listener.onResult(null, err);
            }
        }
        response.close();
    }
}
