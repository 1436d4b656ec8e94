/*
 * Requests a distance matrix between the origin and destination points of one venue from a remote
 * endpoint. getMatrix fills a URI template with the venue id, the pipe-joined points and the
 * current API key, appends the applied user role keys, and hands the request to
 * UrlClient.fetchIfValid. The response callback passes through handleResponse, which parses the
 * JSON, counts OK elements and calls the listener once with the response and an error. The venue
 * and the user roles are fixed at construction, so a later role change needs a new service.
 */
package com.quadarix.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quadarix.core.errors.MIError;

import java.util.HashMap;
import java.util.List;

/*package*/ final class VenueDistanceMatrixService implements MPDistanceMatrixServiceInterface {

    private final String venueId;
    private final List<MPUserRole> appliedUserRoles;

    /**
     * The list must not be empty, because get(0) throws on an empty list. Three points give
     * "a|b|c".
     */
    private String joinPoints(@NonNull final List<MPPoint> points) {
        final StringBuilder sb = new StringBuilder();
        sb.append(points.get(0).toUrlParameter());
        for (int i = 1, n = points.size(); i < n; ++i) {
            final MPPoint pt = points.get(i);
            sb.append('|').append(pt.toUrlParameter());
        }

        return sb.toString();
    }

    /**
     * Default error 3002 covers a non-2xx code, an empty body, an unparsable body, a non-OK status
     * or no rows. 3006 means there were rows but no element was OK. A single OK element is enough
     * to succeed. The parsed response may be delivered together with an error.
     */
    private void handleResponse(@NonNull final OnDistanceMatrixResultListener listener,
                                @NonNull final HttpRequest request,
                                @Nullable final String response,
                                final int responseCode,
                                @Nullable final String exceptionMessage) {
        MPDistanceMatrixResponse dmr = null;
        // The error starts as ROUTING_UNKNOWN_ERROR and is replaced only when the body parses, has
        // status OK and has rows.
        MIError err = new MIError(MIError.ROUTING_UNKNOWN_ERROR);
        if (responseCode < 300 && response != null && !response.isEmpty()) {
            dmr = MPJsonParser.parse(response, MPDistanceMatrixResponse.class);
            if (dmr != null && dmr.getStatus().equalsIgnoreCase("OK")) {
                List<MPDistanceMatrixResponse.Row> rows = dmr.getRows();
                if (rows != null && rows.size() > 0) {
                    int elementCount = 0;
                    int okElementCount = 0;
                    for (MPDistanceMatrixResponse.Row row : rows) {
                        List<MPDistanceMatrixResponse.DistanceMatrixElement> dmet = row.getElements();
                        // Rows with no element list add nothing to either count.
                        if (dmet == null) {
                            continue;
                        }
                        for (MPDistanceMatrixResponse.DistanceMatrixElement dme : dmet) {
                            elementCount++;
                            String respStr = dme.getStatus();
                            if (respStr.equalsIgnoreCase("OK")) {
                                okElementCount++;
                            }
                        }
                    }
                    // Example: two elements, one of them OK, give counts 2 and 1 and a null error;
                    // two elements with none OK give ROUTING_ROUTE_NOT_FOUND.
                    err = (elementCount > 0 && okElementCount > 0) ? null : new MIError(MIError.ROUTING_ROUTE_NOT_FOUND);
                }
            }
        }

        // 403 overrides every other outcome and always delivers a null result.
        if (responseCode == 403) {
            err = new MIError(MIError.INVALID_API_KEY, 403);
            listener.onDistanceMatrixResult(null, err);
        } else {
            listener.onDistanceMatrixResult(dmr, err);
        }
    }

    @Override
    public final void getMatrix(@NonNull final List<MPPoint> origins,
                                @NonNull final List<MPPoint> destinations,
                                @NonNull final OnDistanceMatrixResultListener listener, boolean matrixIsOriginsToDestinations) {

        final MPUriTemplate urlTemplate = new MPUriTemplate("https://api.venue-service.example/{solutionId}/api/distancematrix/{venue}?graphId={graphId}&origins={origins}&destinations={destinations}");
        // Five keys fit well within the initial capacity of 10.
        final HashMap<String, String> params = new HashMap<>(10);
        params.put("venue", this.venueId);
        // The venue id also serves as the graph id.
        params.put("graphId", this.venueId);
        params.put("origins", joinPoints(origins));
        params.put("destinations", joinPoints(destinations));
        // The solutionId placeholder is filled from the current API key.
        params.put("solutionId", QuadaRix.getCurrentApiKeyOrEmpty());
        String url = urlTemplate.generate(params);

        // Append appUserRoleIds to URL
        if (this.appliedUserRoles != null && this.appliedUserRoles.size() > 0) {
            StringBuilder roleIds = new StringBuilder();
            // Keys are joined with commas in list order, so roles with keys a, b and c add
            // "&appUserRoleIds=a,b,c" after the template's output.
            roleIds.append(this.appliedUserRoles.get(0).getKey());
            for (int i = 1, n = this.appliedUserRoles.size(); i < n; ++i) {
                MPUserRole r = this.appliedUserRoles.get(i);
                roleIds.append(',').append(r.getKey());
            }
            // Appended after generate, so the role keys do not pass through MPUriTemplate.
            url += "&appUserRoleIds=" + roleIds.toString();
        }

        final HttpRequest req = new HttpRequest.HttpRequestBuilder(url).build();

        // The cast gives the lambda its target type; the listener is reached only through
        // handleResponse.
        UrlClient.fetchIfValid(req, (HttpResponseCallback) (request, response, responseCode, exceptionMessage) -> handleResponse(listener, request, response, responseCode, exceptionMessage));
    }

    VenueDistanceMatrixService(final String selectedVenueId) {
        venueId = selectedVenueId;
        // Applied roles are read once here, not on each request.
        appliedUserRoles = QuadaRix.getAppliedUserRoles();
    }
}
