/*
 * Receives the asynchronous HTTP result of an active-live-data request and gives the listener
 * either a parsed ActiveLiveDataModel or null. Transport failures, non-success statuses, short
 * bodies and unparseable JSON all end in null.
 */
package com.quadarix.livedata;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.quadarix.core.MPDebugLog;
import com.quadarix.core.MPJsonParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class ActiveLiveDataCallback implements Callback {
    final LiveDataFetcher owner;
    final OnActiveLiveDataResultListener listener;

    ActiveLiveDataCallback(LiveDataFetcher owner, OnActiveLiveDataResultListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.onDataReceived(null);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
            ActiveLiveDataModel liveDataResults = null;
            // string() reads the whole body and can be called only once per response.
            String body = response.body().string();

            // A body under two characters can't hold a JSON object, so it is not parsed and null
            // is reported.
            if (body != null && body.length() >= 2) {
                String liveDataStr = hh.a_2.v(body);

                try {
                    liveDataResults = MPJsonParser.parse(liveDataStr, ActiveLiveDataModel.class);
                } catch (JsonIOException e) {
                    // Gson errors are logged and become a null result instead of being thrown from
                    // the network callback.
                    MPDebugLog.LogE("d", e.getMessage());
                    liveDataResults = null;
                } catch (JsonSyntaxException e) {
                    MPDebugLog.LogE("d", e.getMessage());
                    liveDataResults = null;
                }
            }

            listener.onDataReceived(liveDataResults);
        } else {
            listener.onDataReceived(null);
        }
    }
}
