package com.quadarix.livedata;

import com.google.gson.k_2;
import com.google.gson.s_2;
import com.quadarix.core.MPDebugLog;
import com.quadarix.core.MPJsonParser;

import java.io.IOException;

import tq.d0_2;

/**
 * Calls the listener once per completed call. It passes null on transport failure, on a
 * non-success status, on a body shorter than two characters, or on a parse error.
 */
final class ActiveLiveDataCallback implements tq.f_2 {
    final LiveDataFetcher owner;
    final OnActiveLiveDataResultListener listener;

    ActiveLiveDataCallback(LiveDataFetcher owner, OnActiveLiveDataResultListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onFailure(tq.e_2 call, IOException e) {
        listener.onDataReceived(null);
    }

    @Override
    public void onResponse(tq.e_2 call, d0_2 response) {
        if (response.i0()) {
            ActiveLiveDataModel liveDataResults = null;
            String body = response.b().s();

            if (body != null && body.length() >= 2) {
                String liveDataStr = hh.a_2.v(body);

                try {
                    // The model is read from the value returned by hh.a_2.v, not from the raw
                    // body.
                    liveDataResults = MPJsonParser.parse(liveDataStr, ActiveLiveDataModel.class);
                } catch (k_2 e) {
                    MPDebugLog.LogE("d", e.getMessage());
                    liveDataResults = null;
                } catch (s_2 e) {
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
