/*
 * Receives a request's raw response stream, status code and Last-Modified value.
 */
package com.quadarix.core;

import java.io.InputStream;

interface ResponseHandler {
    void onResponse(HttpRequest request, InputStream responseStream, int statusCode, String lastModified);
}
