/*
 * Turns two points and a directions config into a Directions API web request, sends it on a
 * background thread and converts the JSON reply for the caller's listener. query() first rebuilds
 * the companion-wide settings from the config. It then fills the URL template and appends the
 * time, traffic, transit, avoid, unit and key parameters. sendRequest() adds the package and
 * signing-certificate headers and runs the blocking call on a new thread. The callback from that
 * thread feeds handleResponse(), which maps each failure to an error code and otherwise delivers
 * the first route.
 */
package com.quadarix.googlemaps.services.directions

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.JsonSyntaxException
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPDirectionsConfig
import com.quadarix.core.MPDirectionsServiceExternalInterface
import com.quadarix.core.MPJsonParser
import com.quadarix.core.MPPoint
import com.quadarix.core.MPRouteResult
import com.quadarix.core.MPUriTemplate
import com.quadarix.core.OnRouteResultListener
import com.quadarix.core.errors.MIError
import com.quadarix.googlemaps.services.HttpClient
import com.quadarix.googlemaps.services.HttpResultListener

import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import okhttp3.OkHttpClient
import okhttp3.Request

class DirectionsService(
    private val apiKey: String?,
    mContext: Context
)
    : MPDirectionsServiceExternalInterface {
        private val context = mContext
        private val logTag = "DirectionsService"
        private var httpClient: OkHttpClient? = null
        /**
         * Only the origin, destination, mode and language are template placeholders, and query()
         * appends every other parameter as plain text.
         */
        private val urlTemplate =
            "https://maps.googleapis.com/maps/api/directions/json?origin={fromLat},{fromLng}&destination={toLat},{toLng}&mode={mode}&language={language}"

        fun getKey(): String? {
            return apiKey
        }

        /**
         * Returns the companion value shared by every instance, which is whatever the most recent
         * setQuerySettings() call on any instance built.
         */
        fun getQuerySettings(): DirectionsQuerySettings {
            return sQuerySettings
        }

        fun setQuerySettings(mpDirectionsConfig: MPDirectionsConfig) {
            sQuerySettings = DirectionsQuerySettings.Builder(mpDirectionsConfig).build()
        }

        /**
         * Joins values with a pipe and no trailing separator, so [bus, rail] gives "bus|rail" and
         * an empty list gives an empty string.
         */
        private fun concatParams(params: List<String>) : String {
            val sb = StringBuilder()
            for (i in params.indices) {
                val param = params[i]
                sb.append(param)
                if (i < params.size - 1) sb.append("|")
            }
            return sb.toString()
        }

        /**
         * Locale.ROOT keeps a dot as the decimal separator on every device locale, and the eight
         * decimals are fixed, so 55.5 becomes "55.50000000".
         */
        private fun formatCoordinate(value: Double) : String {
            return String.format(Locale.ROOT,"%.8f", value)
        }

        /**
         * Returns null only when the platform lacks the SHA1 digest.
         */
        private fun getCertificateSHA1Fingerprint(signature: Signature): String? {
            val certificate = signature.toByteArray()
            try {
                val digest = MessageDigest.getInstance("SHA1")
                val hash = digest.digest(certificate)
                // Signum 1 reads the digest as positive; leading zeros are kept, so the hex
                // string is always 40 characters.
                return String.format(Locale.ROOT, "%040x", BigInteger(1, hash))
            } catch (ex: NoSuchAlgorithmException) {
            }
            return null
        }

        private fun sendRequest(
            query: String,
            listener: HttpResultListener
        ) {

            httpClient = HttpClient.getClient()
            val reqBuilder = Request.Builder().url(query)

            // Android Restricted API Key usage
            reqBuilder.header("X-Android-Package", context.packageName)
            val packageManager = context.packageManager
            val certFingerPrint: String? = try {
                // Only the first signer of the APK contents is used for the fingerprint.
                val packageInfo = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signers = packageInfo?.signingInfo?.apkContentsSigners
                if (signers != null && signers[0] != null)
                    getCertificateSHA1Fingerprint(signers[0])
                else
                    null
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            // Without a fingerprint, because the package was not found, there were no signers or
            // no SHA1 digest, the request still goes out with only the package header.
            if (certFingerPrint != null)
                reqBuilder.header("X-Android-Cert", certFingerPrint)

            val request = reqBuilder.build()
            // The call blocks, so it runs on its own thread; the listener is invoked on that
            // thread, not the caller's. A request that fails without a full reply (offline,
            // timeout, lost connection) reaches the listener with no body and code 0.
            val requestThread = Thread  {
                try {
                    val call = httpClient?.newCall(request)
                    // use closes the response after the body has been read into a string, so the
                    // listener receives the full text rather than a stream.
                    call?.let {FirebasePerfOkHttpClient.execute(it)}.use { result ->
                        if (result != null) {
                            MPDebugLog.LogI(logTag,
                                "Response from: ${result.request.url} ResponseCode : ${result.code}")
                            listener.onResult(result.body?.string(), result.code)
                        }
                    }
                } catch (e: IOException) {
                    listener.onResult(null, 0)
                }
            }
            requestThread.start()
        }

        /**
         * Makes one onRouteResult call per response, carrying a route only on success. A non-200
         * code or an empty body gives 3001 with the HTTP code, so a 403 reply yields MIError(3001,
         * 403).
         */
        internal fun handleResponse(
            jsonResponse: String?,
            responseCode: Int,
            listener: OnRouteResultListener
        ) {

            // Successful - 200
            if (responseCode != 200 || jsonResponse.isNullOrEmpty()) {
                listener.onRouteResult(null, MIError(3001, responseCode))
                return
            }

            // Parse Route Result; a parse failure is reported once, as 3009.
            val routeResult : MPRouteResult? = try {
                MPJsonParser.parse<MPRouteResult>(jsonResponse, MPRouteResult::class.java)
            } catch (e : JsonSyntaxException) {
                // If the exception has no message, the listener gets no error object, only the
                // null route.
                listener.onRouteResult(null, e.message?.let {
                    MIError(
                        3009,
                        it
                    )
                })
                return
            }

            // HTTP Success but routing API Failed
            val status = routeResult?.status
            // A null parse result also lands here, because a null status does not equal "OK", so
            // the error text reads "null : null".
            if (!status.equals("OK", ignoreCase = true)) {
                val exceptionString = "$status : ${routeResult?.errorMessage}"
                listener.onRouteResult(null, MIError(3001, exceptionString))
                return
            }

            // Success
            val routes = routeResult?.routes
            if (routes == null || routes.isEmpty()) {
                listener.onRouteResult(null, MIError(3006))
                return
            }

            // Replace the geometry of every step with its own polyline
            val route = routes[0]
            for (leg in route.legs) {
                for (step in leg.steps) {
                    step!!.replaceGeometryWithPolyline()
                }
            }

            listener.onRouteResult(route, null)
        }

        override fun query(
            origin: MPPoint,
            destination: MPPoint,
            mpDirectionsConfig: MPDirectionsConfig,
            onRouteResultListener: OnRouteResultListener,
        ) {
            // Settings come only through the config builder, so traffic_model is always
            // best_guess, units are always metric and this method never adds transit parameters.
            setQuerySettings(mpDirectionsConfig)
            val querySettings = getQuerySettings()

            val variables: MutableMap<String, String> = HashMap<String, String>(10)
            variables["fromLat"] = formatCoordinate(origin.lat)
            variables["fromLng"] = formatCoordinate(origin.lng)
            variables["toLat"] = formatCoordinate(destination.lat)
            variables["toLng"] = formatCoordinate(destination.lng)
            // Enum names are lowercased to form the API values, so DRIVING becomes "driving".
            variables["mode"] = querySettings.travelMode.name.lowercase()
            variables["language"] = querySettings.language

            val template = MPUriTemplate(urlTemplate)

            val query = StringBuilder()
            query.append(template.generate<String>(variables))

            // Timing
            val departureTime = (querySettings.departure?.time?.div(1000)).toString()
            val arrivalTime = (querySettings.arrival?.time?.div(1000)).toString()

            if (departureTime != "null" && arrivalTime != "null")
                throw java.lang.IllegalStateException("Both departure and arrival times were set on route query!")
            if (departureTime != "null") {
                query.append("&departure_time=")
                    .append(departureTime)
            }

            if (arrivalTime != "null") {
                query.append("&arrival_time=")
                    .append(arrivalTime)
            }

            // With neither time set, the request departs now, in epoch seconds.
            if (arrivalTime == "null" && departureTime == "null") {
                query.append("&departure_time=")
                    .append(System.currentTimeMillis() / 1000)
            }

            // Traffic model
            if (querySettings.trafficModel != null) {
                query.append("&traffic_model=")
                    .append(querySettings.trafficModel!!.name.lowercase())
            }

            // Public transport preferences
            if (querySettings.transitRoutingPreference != null) {
                query.append("&transit_routing_preference=")
                    .append(querySettings.transitRoutingPreference!!.name.lowercase())
            }

            // Transit modes
            if (querySettings.transitModes.isNotEmpty()) {
                val temp: MutableList<String> = ArrayList()
                for (mode in querySettings.transitModes) temp.add(mode.name.lowercase(Locale.ROOT))
                query.append("&transit_mode=")
                    .append(concatParams(temp))
            }

            // Avoids
            if (querySettings.avoid.isNotEmpty()) {
                val temp: MutableList<String> = ArrayList()
                for (avoid in querySettings.avoid) temp.add(avoid.name.lowercase(Locale.ROOT))
                query.append("&avoid=")
                    .append(concatParams(temp))
            }

            // Units
            query.append("&units=")
                .append(querySettings.unit.name.lowercase(Locale.ROOT))

            // Append api key
            query.append("&key=")
                .append(apiKey)

            // This callback runs on the request thread, so onRouteResultListener is also called
            // off the caller's thread.
            sendRequest(query.toString(), object : HttpResultListener {
                override fun onResult(jsonResponse: String?, responseCode: Int) {
                    handleResponse(jsonResponse, responseCode, onRouteResultListener)
                }
            })

        }

        /**
         * Feeds a JSON string and a response code straight into handleResponse without any network
         * request.
         */
        fun testHandleResponse(
            jsonString: String?,
            responseCode: Int,
            listener: OnRouteResultListener
        ) {
            handleResponse(jsonString, responseCode, listener)
        }

    /**
     * Starts from the no-argument builder defaults and is replaced by each query(), and every
     * instance reads and writes this same value.
     */
    companion object {
        var sQuerySettings: DirectionsQuerySettings = DirectionsQuerySettings.Builder().build()
    }
}
