package com.quadarix.core;

interface HttpResponseCallback {
    /**
     * The success value carries the response body; RouteQuery treats null or empty as failure.
     */
    void onResponse(final HttpRequest request, final String success, final int httpStatus, final String errorMessage);
}
