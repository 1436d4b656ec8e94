/*
 * Reorders the gateway's backend URLs by measured latency, then notifies a listener. Each URL gets
 * its own counter and is probed repeatedly and asynchronously through UrlClient.fetchLatency. When
 * a URL's probing ends, its counter joins a results list that all the per-URL callbacks share.
 * Once every URL has reported, the list is sorted and written back into the config, and the
 * listener is called with null.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.ArrayList;
import java.util.Collections;

final class BackendSelector {
    static void sortUrls(GatewayConfig gatewayConfig, OnResultReadyListener errorListener) {
        MPDebugLog.LogI("BackendSelector", "Sorting MPGateway urls");
        // The number of URLs is how many completions must arrive before sorting can start.
        int requestCount = gatewayConfig.getBackendUrls().length;
        ArrayList<WeightedCounter> results = new ArrayList<>(requestCount);

        for(String backendUrl : gatewayConfig.getBackendUrls()) {
            WeightedCounter weightedUrl = new WeightedCounter(backendUrl);
            // All the per-URL callbacks share the same results list and count.
            probeUrl(weightedUrl, error -> onUrlProbed(results, weightedUrl, requestCount, gatewayConfig, errorListener, error) );
        }
    }

    private static void onUrlProbed(ArrayList<WeightedCounter> results, WeightedCounter weightedUrl, int requestCount,
                                    GatewayConfig gatewayConfig, OnResultReadyListener errorListener,
                                    @SuppressWarnings("unused") MIError error) {
        results.add(weightedUrl);
        // URLs enter results in the order they finish, so only the last one to finish triggers
        // finishSorting.
        if(results.size() == requestCount) {
            finishSorting(results, gatewayConfig, errorListener);
        }
    }

    private static void probeUrl(final WeightedCounter weightedUrl, final OnResultReadyListener errorListener) {
        // Probing works by recursion through applyPingResult: each latency reply is added to the
        // counter and probing starts again, until getCount() goes above 3.
        if(weightedUrl.getCount() <= 3) {
            UrlClient.fetchLatency(weightedUrl.getKey(), latency -> applyPingResult(weightedUrl, errorListener, latency));
        } else {
            // Null here means no error and only marks this URL's probing as done.
            errorListener.onResultReady(null);
        }
    }

    private static void applyPingResult(WeightedCounter weightedUrl, OnResultReadyListener errorListener, int latency) {
        weightedUrl.add(latency);
        probeUrl( weightedUrl, errorListener );
    }

    private static void finishSorting(ArrayList<WeightedCounter> results, GatewayConfig gatewayConfig, OnResultReadyListener errorListener) {
        Collections.sort(results, WeightedCounter::compareTo);
        String[] sortedUrls = new String[results.size()];
        for(int i = 0; i < results.size(); i++) {
            sortedUrls[i] = results.get(i).getKey();
        }

        // The config keeps the sorted URLs in place of its old list.
        gatewayConfig.setBackendUrls(sortedUrls);

        MPDebugLog.LogI("BackendSelector", "Finished sorting urls");
        errorListener.onResultReady(null);
    }
}
