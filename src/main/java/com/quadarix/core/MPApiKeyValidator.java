/*
 * Asks the key's gateway whether an API key is known and reports the answer through
 * OnResultReadyListener. checkAPIKeyValidity builds and sends the request, onResponse turns the
 * status code into an error or null, and storeValidity records a definite answer in shared
 * preferences.
 */
package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

import java.util.HashMap;
import java.util.Locale;

/**
 * Checks an API key with the server: the key's gateway answers for a key the server knows, and
 * refuses one it does not know (401 or 403), which ends in the invalid-key error. The answer is
 * stored as the validity of the key, lower-cased as QuadaRix keeps it, which
 * QuadaRix.isAPIKeyValid() reads.
 */
public final class MPApiKeyValidator {

    private MPApiKeyValidator() {
    }

    /**
     * @param key      the API key to check
     * @param listener told null for a valid key, MIError 100 for an invalid one, and a network
     *                 error when the server could not answer
     */
    public static void checkAPIKeyValidity(final String key, final OnResultReadyListener listener) {
        HashMap<String, String> templateParams = new HashMap<>(1);
        templateParams.put("solutionId", key);
        // The key fills the solutionId slot of the URL template.
        String url = new MPUriTemplate("https://api.service.example/{solutionId}/api").generate(templateParams);

        HttpRequest request = new HttpRequest.HttpRequestBuilder(url).setTag(url).build();
        // Only the status code of the response is used; the request and the last-modified time are
        // ignored.
        UrlClient.fetchIfValid(request,
                (HttpResponseCallback) (httpRequest, response, statusCode, lastModified) -> onResponse(key, statusCode, listener));
    }

    private static void onResponse(String key, int statusCode, OnResultReadyListener listener) {
        final int statusClass = StatusCodeClassifier.getStatusClass(statusCode);
        MIError error;
        if (statusClass == 2) {
            storeValidity(key, true);
            error = null;
        } else if (statusCode == 401 || statusCode == 403) {
            storeValidity(key, false);
            error = new MIError(MIError.INVALID_API_KEY, statusCode);
        } else {
            error = new MIError(MIError.NETWORK_ERROR, statusCode);
        }
        listener.onResultReady(error);
    }

    private static void storeValidity(String key, boolean valid) {
        final Context context = QuadaRix.getContext();
        // Without a context the answer is not stored, but the listener is still told.
        if (context != null) {
            // Lower-casing the key makes "ABC" and "abc" share one entry.
            context.getSharedPreferences("com.quadarix.core.SettingsSharedPreferences", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("APIKeyValidity_" + key.toLowerCase(Locale.ROOT), valid)
                    .apply();
        }
    }
}
