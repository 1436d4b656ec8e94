package com.quadarix.livedata;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.k_2;
import com.google.gson.s_2;
import com.quadarix.core.MPDebugLog;
import com.quadarix.core.MPJsonParser;
import com.quadarix.core.MPSharedConfig;
import com.quadarix.core.MPUriTemplate;
import com.quadarix.core.errors.MIError;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tq.b0_2;
import tq.d0_2;
import tq.z_2;

/**
 * Fetches live data
 */
final class LiveDataFetcher {

    /**
     * Built once when the class loads, so later changes to MPSharedConfig.liveDataApi are not
     * picked up.
     */
    private static final String stateUrlTemplate;
    public static final int zero = 0;

    static {
        stateUrlTemplate = new StringBuilder()
                .append(MPSharedConfig.liveDataApi)
                .append("/api/state?topic={topic}")
                .toString();
    }

    /**
     * Returns null for a null body, a body shorter than two characters, or a JSON parse error. The
     * caller turns null into error 6005.
     */
    private List<LiveUpdate> parseUpdates(String body) {
        List<LiveUpdate> parsedEntries = null;

        if (body != null && body.length() >= 2) {
            String entriesStr = hh.a_2.v(body);

            try {
                // A TypeToken subclass keeps the generic list type, which erasure would otherwise
                // lose.
                Type tokenType = new LiveUpdateListToken().getType();
                parsedEntries = (List<LiveUpdate>) MPJsonParser.parse(entriesStr, tokenType);
            } catch (k_2 e) {
                MPDebugLog.LogE("d", e.getMessage());
            } catch (s_2 e) {
                MPDebugLog.LogE("d", e.getMessage());
            }
        }

        return parsedEntries;
    }

    /**
     * Fetches the state of the live updates on the given topic, optionally only those
     * modified since the given time.
     */
    final void fetchState(String topic, String onlyModifiedSince, final OnLiveUpdatesResultListener callback) {
        final String msgUrl;

        StringBuilder urlBuilder = new StringBuilder(LiveDataFetcher.stateUrlTemplate);

        HashMap<String, String> params = new HashMap<>(2);
        MPUriTemplate uriTemplate = new MPUriTemplate();

        if (onlyModifiedSince != null) {
            // The separator is "&" because the template already starts the query with "?topic=".
            urlBuilder.append("&onlyModifiedSince={onlyModifiedSince}");
            params.put("onlyModifiedSince", onlyModifiedSince);
        }

        String encodedTopic;
        try {
            // The topic is URL-encoded before it is substituted. If encoding fails, an empty topic
            // is sent.
            encodedTopic = URLEncoder.encode(topic, StandardCharsets.UTF_8.displayName());
        } catch (Exception e) {
            e.printStackTrace();
            encodedTopic = "";
        }

        params.put("topic", encodedTopic);

        uriTemplate.setTemplate(urlBuilder.toString());
        msgUrl = uriTemplate.generate(params);

        final b0_2 req = new b0_2.a_2().o(msgUrl).b();
        final z_2 client = new z_2.a_2()
                .e(100L, TimeUnit.SECONDS)
                .N(100L, TimeUnit.SECONDS)
                .c();

        // The callback runs on a background thread, not on the caller's thread.
        FirebasePerfOkHttpClient.enqueue(client.a(req), new tq.f_2() {
            @Override
            public void onFailure(tq.e_2 call, IOException e) {
                MPDebugLog.LogE("d", "Call failed - " + call);
                callback.onResult(null, new MIError(6005));
            }

            @Override
            public void onResponse(tq.e_2 call, d0_2 response) {
                MIError err = null;
                final List<LiveUpdate> entries;

                if (response.i0()) {
                    entries = parseUpdates(response.b().s());
                    if (entries != null) {
                        callback.onResult(entries, null);
                    } else {
                        callback.onResult(null, new MIError(6005));
                    }
                } else {
                    MPDebugLog.LogE("d", new StringBuilder("HTTP Error: ")
                                    .append(response.i())
                                    .append("url: ")
                                    .append(req.k()).toString()
                    );

                    // Only 304, 400 and 403 are reported to the callback. Any other non-success
                    // status produces no callback.
                    switch (response.i()) {
                        case 304: // Not modified
                            err = new MIError(6004, "Live data not modified");
                            break;
                        case 400: // Bad request
                            err = new MIError(20, "Topic sent to server was invalid");
                            break;
                        case 403: // Forbidden
                            // The HTTP status code itself is passed as the error argument.
                            err = new MIError(100, response.i());
                            break;
                    }

                    if (err != null) {
                        callback.onResult(null, err);
                    }
                }
                // The response is closed after both the success and the error path.
                response.close();
            }
        });
    }

    /**
     * A static entry point so that FetchCallback can reach the private parseUpdates().
     */
    static List<LiveUpdate> parseUpdatesOf(LiveDataFetcher fetcher, String body) {
        return fetcher.parseUpdates(body);
    }
}
