package com.quadarix.core;

interface HttpResponseCallback {
    /**
     * The response carries the body; RouteQuery treats null or empty as failure.
     */
    void onResponse(final HttpRequest request, final String response, final int httpStatus, final String errorMessage);
}
