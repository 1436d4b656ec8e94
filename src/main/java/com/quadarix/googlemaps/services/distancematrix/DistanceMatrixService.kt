/*
 * Asks Google's Distance Matrix web API for travel distances and durations between points and
 * hands the outcome to an OnDistanceMatrixResultListener. getMatrix puts the points into the URL
 * template and appends the key. sendRequest then adds package-name and signing-certificate headers
 * and runs the call on a new thread. The body and HTTP code come back through an
 * HttpResultListener into externalMatrixQueryResponseHandler. That method parses the JSON, works
 * out an MIError from the top-level and per-element statuses, and passes either a converted
 * response or null, so the caller's listener runs on that background thread.
 */
package com.quadarix.googlemaps.services.distancematrix

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.JsonSyntaxException
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPDistanceMatrixResponse
import com.quadarix.core.MPDistanceMatrixServiceInterface
import com.quadarix.core.MPJsonParser
import com.quadarix.core.MPPoint
import com.quadarix.core.MPUriTemplate
import com.quadarix.core.OnDistanceMatrixResultListener
import com.quadarix.core.errors.MIError
import com.quadarix.googlemaps.services.HttpClient
import com.quadarix.googlemaps.services.HttpResultListener

import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection.HTTP_MULT_CHOICE
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.HashMap
import java.util.Locale

import okhttp3.OkHttpClient
import okhttp3.Request

class DistanceMatrixService(
    private val apiKey: String?,
    private val mContext: Context
) : MPDistanceMatrixServiceInterface {
    private val tag = "DistanceMatrixService"
    /**
     * Written by sendRequest from HttpClient.getClient() and read later by performRequest on the
     * worker thread.
     */
    private var client: OkHttpClient? = null
    private val urlTemplate =
        "https://maps.googleapis.com/maps/api/distancematrix/json?origins={origins}&destinations={destinations}&language=en"

    private fun sendRequest(url: String, listener: HttpResultListener) {
        client = HttpClient.getClient()
        val builder: Request.Builder = Request.Builder()
        builder.url(url)
        // Google checks API keys restricted to Android apps against the X-Android-Package and
        // X-Android-Cert headers.
        builder.header("X-Android-Package", mContext.getPackageName())
        val packageManager = mContext.packageManager
        val packageName = mContext.packageName
        var certHash: String? = null
        try {
            // Only the first of apkContentsSigners is hashed. If the package lookup fails or there
            // is no signer, certHash stays null and the certificate header is left off.
            val packageInfo = packageManager.getPackageInfo(
                packageName!!,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            val signers = packageInfo?.signingInfo?.apkContentsSigners
            if (signers != null && signers[0] != null) {
                val signature = signers[0]
                certHash = computeCertificateHash(signature)
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
        if (certHash != null) {
            builder.header("X-Android-Cert", certHash)
        }
        val request = builder.build()
        // The blocking call runs on its own thread, so sendRequest returns at once and the
        // listener is called from that thread.
        Thread { performRequest(this, request, listener) }.start()
    }

    private fun performRequest(
        distanceMatrixService: DistanceMatrixService,
        request: Request,
        listener: HttpResultListener
    ) {
        // If client is null, no request is made and the listener is never called. A request that
        // fails without a full reply (offline, timeout, lost connection) reaches the listener with
        // no body and code 0.
        try {
            distanceMatrixService.client?.newCall(request)
                ?.let { FirebasePerfOkHttpClient.execute(it) }
                ?.use { response ->
                    // The query string carries the API key, so it is left out of the log
                    MPDebugLog.LogI(
                        distanceMatrixService.tag,
                        "Response from: " + response.request.url.toString().substringBefore('?') + " ResponseCode : " + response.code
                    )
                    listener.onResult(response.body?.string(), response.code)
                }
        } catch (e: IOException) {
            listener.onResult(null, 0)
        }
    }

    internal fun externalMatrixQueryResponseHandler(
        responseString: String?,
        code: Int,
        listener: OnDistanceMatrixResultListener
    ) {
        var distanceMatrixResponse: DistanceMatrixResponse? = null
        var error: MIError? = null
        // Only codes below 300 with a non-empty body are parsed. Otherwise both the response and
        // the error stay null, so the code 0 that follows an IOException reaches the caller as
        // (null, null).
        if (code < HTTP_MULT_CHOICE && responseString != null && responseString.length > 0) {
            try {
                distanceMatrixResponse =
                    MPJsonParser.parse<DistanceMatrixResponse>(
                        responseString,
                        DistanceMatrixResponse::class.java
                    )
            } catch (e: JsonSyntaxException) {
                // A malformed body is reported as error 3010 carrying the parser message. If the
                // exception has no message, the error passed is null.
                listener.onDistanceMatrixResult(
                    null,
                    e.message?.let { MIError(3010, it) })
                return
            }

            if (distanceMatrixResponse != null) {
                if ((distanceMatrixResponse.status).equals(
                        "OK",
                        ignoreCase = true
                    )
                ) {
                    // With status OK but rows null or empty, no error is set and the conversion
                    // yields a response with no rows.
                    if (distanceMatrixResponse.rows != null && (distanceMatrixResponse.rows)!!.size > 0) {
                        var errorMessageBuilder: StringBuilder? = null
                        var totalElems = 0
                        var okElems = 0
                        for (row in (distanceMatrixResponse.rows)!!) {
                            for (elem in row.elements!!) {
                                ++totalElems
                                // A null element status compares unequal to "OK", so it is counted
                                // as failed and appended as "null: null".
                                if ((elem.status).equals("OK", ignoreCase = true)) {
                                    ++okElems
                                } else {
                                    if (errorMessageBuilder == null) {
                                        errorMessageBuilder = StringBuilder()
                                    }
                                    errorMessageBuilder.append(elem.status)
                                    errorMessageBuilder.append(": ")
                                    errorMessageBuilder.append(elem.errorMessage)
                                    errorMessageBuilder.append('\n')
                                }
                            }
                        }
                        // An error is raised only when no element succeeded. For 2 rows of 3
                        // elements with one OK, no error is set and the response still carries the
                        // five failed elements. If all six fail, the error is 3008 with one
                        // "STATUS: message" line per element.
                        if (!(totalElems > 0 && okElems > 0)) {
                            error = if (errorMessageBuilder != null) MIError(
                                3008,
                                errorMessageBuilder.toString()
                            ) else MIError(3008)
                        }
                    }
                } else {
                    // A non-OK top-level status becomes 3008 with text "status: error_message",
                    // and a missing message prints as "null".
                    error = MIError(
                        3008,
                        "%s: %s".format(
                            distanceMatrixResponse.status,
                            distanceMatrixResponse.errorMessage
                        )
                    )
                }
            }
        } else {
            distanceMatrixResponse = null
        }
        // A converted response is sent only when there is no error, so the listener never gets a
        // response and an error together.
        val response: MPDistanceMatrixResponse? =
            if (error != null || distanceMatrixResponse == null) null else distanceMatrixResponse.toMPDistanceMatrixResponse()
        listener.onDistanceMatrixResult(response, error)
    }

    /**
     * Sends a distance matrix query to the Google Maps Distance Matrix API.
     *
     * @param origins       - A list of origin coordinates
     * @param destinations  - A list of destination coordinates.
     * @param listener      Listener to receive final result
     * @param avoidIndoor - Not used by this service.
     */
    override fun getMatrix(
        origins: List<MPPoint>,
        destinations: List<MPPoint>,
        listener: OnDistanceMatrixResultListener,
        avoidIndoor: Boolean
    ) {
        // The template fills {origins} and {destinations}, and the key is added after generation
        // rather than through the template.
        val uriTemplate = MPUriTemplate(urlTemplate)
        val values = HashMap<String, String?>()
        values.put("origins", joinPoints(origins))
        values.put("destinations", joinPoints(destinations))

        val requestUrl = uriTemplate.generate(values) + "&key=" + apiKey
        sendRequest(requestUrl, object : HttpResultListener {
            override fun onResult(responseString: String?, code: Int) {
                externalMatrixQueryResponseHandler(responseString, code, listener)
            }
        })
    }

    /**
     * Expects at least one point, because points[0] is read before the loop. Two points give
     * "lat,lng|lat,lng", with the pipe separating locations as the API requires.
     */
    private fun joinPoints(points: List<MPPoint>): String {
        val builder: StringBuilder = StringBuilder()
        var p: MPPoint = points[0]
        builder.append(formatCoordinate(p.lat, p.lng))
        for (pointCtr in 1 until points.size) {
            p = points.get(pointCtr)
            builder.append('|')
            builder.append(formatCoordinate(p.lat, p.lng))
        }

        return builder.toString()
    }

    private fun formatCoordinate(lat: Double, lng: Double): String {
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, and 8
        // decimals are always printed. For example, 52.5 and 13.4 become
        // "52.50000000,13.40000000".
        return String.format(Locale.ROOT, "%.8f,%.8f", lat, lng)
    }

    private fun computeCertificateHash(sig: Signature): String? {
        var certHash: String? = null
        try {
            // The SHA-1 digest of the signing certificate bytes is the fingerprint form sent in
            // X-Android-Cert. If the algorithm is unavailable, null is returned and the header is
            // omitted.
            val messageDigest: MessageDigest = MessageDigest.getInstance("SHA1")
            messageDigest.update(sig.toByteArray())
            // The signum 1 keeps the digest positive, so the hex string has no minus sign; leading
            // zeros are kept, so it is always 40 characters.
            certHash = String.format(Locale.ROOT, "%040x", BigInteger(1, messageDigest.digest()))
        } catch (e: NoSuchAlgorithmException) {
        }
        return certHash
    }

    //=== TestOnly Code ===

    fun getTAG(): String {
        return tag
    }

    fun testHandleResponse(
        responseString: String?,
        code: Int,
        listener: OnDistanceMatrixResultListener
    ) {
        // Feeds a given body and code straight into the response handler, bypassing the network
        // and the worker thread.
        externalMatrixQueryResponseHandler(responseString, code, listener)
    }
}
