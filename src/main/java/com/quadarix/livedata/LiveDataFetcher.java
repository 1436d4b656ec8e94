/*
 * Builds live-data REST requests from URL templates rooted at the shared live-data API base. It
 * sends them asynchronously through OkHttp with Firebase performance tracing and leaves result
 * handling to FetchCallback and ActiveLiveDataCallback. fetchState and fetchActiveLiveData return
 * at once, and their listeners are called later from those callbacks. State bodies are parsed here
 * in parseUpdates, which FetchCallback reaches through the static parseUpdatesOf.
 */
package com.quadarix.livedata;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.quadarix.core.MPDebugLog;
import com.quadarix.core.MPJsonParser;
import com.quadarix.core.MPSharedConfig;
import com.quadarix.core.MPUriTemplate;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Fetches live data
 */
final class LiveDataFetcher {

    /**
     * Both templates are built once when the class loads, so they keep the value
     * MPSharedConfig.liveDataApi had at that moment.
     */
    private static final String stateUrlTemplate;
    private static final String activeUrlTemplate;
    public static final int zero = 0;

    static {
        stateUrlTemplate = new StringBuilder()
                .append(MPSharedConfig.liveDataApi)
                .append("/api/state?topic={topic}")
                .toString();
        activeUrlTemplate = MPSharedConfig.liveDataApi + "/api/active?apiKey={apiKey}";
    }

    /**
     * Returns null when the body is null, shorter than two characters, or rejected by Gson. Parse
     * errors are logged, not thrown.
     */
    private List<LiveUpdate> parseUpdates(String body) {
        List<LiveUpdate> parsedEntries = null;

        if (body != null && body.length() >= 2) {
            String entriesStr = hh.a_2.v(body);

            try {
                // The TypeToken subclass keeps the ArrayList<LiveUpdate> element type at runtime,
                // so Gson builds LiveUpdate objects and not generic maps.
                Type tokenType = new LiveUpdateListToken().getType();
                parsedEntries = MPJsonParser.parse(entriesStr, tokenType);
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

        // The extra query parameter is added only when a time is given, so a null leaves only the
        // topic in the query.
        if (onlyModifiedSince != null) {
            urlBuilder.append("&onlyModifiedSince={onlyModifiedSince}");
            params.put("onlyModifiedSince", onlyModifiedSince);
        }

        String encodedTopic;
        try {
            // The topic is percent-encoded before it enters the template. If encoding throws, the
            // request still goes out with an empty topic.
            encodedTopic = URLEncoder.encode(topic, StandardCharsets.UTF_8.displayName());
        } catch (Exception e) {
            e.printStackTrace();
            encodedTopic = "";
        }

        params.put("topic", encodedTopic);

        uriTemplate.setTemplate(urlBuilder.toString());
        msgUrl = uriTemplate.generate(params);

        final Request req = new Request.Builder().url(msgUrl).build();
        // A new client with 100-second call and read timeouts is built for each request. Clients
        // are not shared between calls.
        final OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(100L, TimeUnit.SECONDS)
                .readTimeout(100L, TimeUnit.SECONDS)
                .build();

        // enqueue returns immediately, and the listener is reached later from FetchCallback on an
        // OkHttp background thread.
        FirebasePerfOkHttpClient.enqueue(client.newCall(req), new FetchCallback(this, callback, req));
    }

    /**
     * Fetches the active live data of the data set of the given API key: the domain types it has
     * live updates for. The listener gets null when the request or the parse fails.
     */
    final void fetchActiveLiveData(String apiKey, final OnActiveLiveDataResultListener listener) {
        HashMap<String, String> params = new HashMap<>(1);
        try {
            // If encoding throws, apiKey is never put in the map, so the template is expanded
            // without that value.
            params.put("apiKey", URLEncoder.encode(apiKey, StandardCharsets.UTF_8.displayName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Request req = new Request.Builder()
                .url(new MPUriTemplate(LiveDataFetcher.activeUrlTemplate).generate(params))
                .build();
        final OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(100L, TimeUnit.SECONDS)
                .readTimeout(100L, TimeUnit.SECONDS)
                .build();

        FirebasePerfOkHttpClient.enqueue(client.newCall(req), new ActiveLiveDataCallback(this, listener));
    }

    /**
     * Static bridge that lets FetchCallback reach the private parseUpdates of the fetcher that
     * started the request.
     */
    static List<LiveUpdate> parseUpdatesOf(LiveDataFetcher fetcher, String body) {
        return fetcher.parseUpdates(body);
    }
}
