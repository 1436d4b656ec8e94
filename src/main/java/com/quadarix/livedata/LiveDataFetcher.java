package com.quadarix.livedata;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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
            } catch (JsonIOException e) {
                MPDebugLog.LogE("d", e.getMessage());
            } catch (JsonSyntaxException e) {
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

        final Request req = new Request.Builder().url(msgUrl).build();
        final OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(100L, TimeUnit.SECONDS)
                .readTimeout(100L, TimeUnit.SECONDS)
                .build();

        // The callback runs on a background thread, not on the caller's thread.
        FirebasePerfOkHttpClient.enqueue(client.newCall(req), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MPDebugLog.LogE("d", "Call failed - " + call);
                callback.onResult(null, new MIError(6005));
            }

            @Override
            public void onResponse(Call call, Response response) {
                MIError err = null;
                final List<LiveUpdate> entries;

                if (response.isSuccessful()) {
                    entries = parseUpdates(response.body().string());
                    if (entries != null) {
                        callback.onResult(entries, null);
                    } else {
                        callback.onResult(null, new MIError(6005));
                    }
                } else {
                    MPDebugLog.LogE("d", new StringBuilder("HTTP Error: ")
                                    .append(response.code())
                                    .append("url: ")
                                    .append(req.url()).toString()
                    );

                    // Only 304, 400 and 403 are reported to the callback. Any other non-success
                    // status produces no callback.
                    switch (response.code()) {
                        case 304: // Not modified
                            err = new MIError(6004, "Live data not modified");
                            break;
                        case 400: // Bad request
                            err = new MIError(20, "Topic sent to server was invalid");
                            break;
                        case 403: // Forbidden
                            // The HTTP status code itself is passed as the error argument.
                            err = new MIError(100, response.code());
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
