/*
 * Callback through which HTTP requests report their result; the body may be null.
 */
package com.quadarix.googlemaps.services

/**
 * Receives the body and the status code of an HTTP reply.
 */
interface HttpResultListener {
    fun onResult(json: String?, code: Int)
}
