/*
 * Holds one OkHttpClient for the whole process, created the first time getClient is called. It
 * uses 60-second connect and read timeouts and dispatcher limits of 50 requests overall and 10 per
 * host. Later calls return the stored instance once it is set.
 */
package com.quadarix.googlemaps.services

import android.annotation.SuppressLint

import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

object HttpClient {
    @SuppressLint("TrustAllX509TrustManager, CustomX509TrustManager")
    private fun getUnsafeOkHttpClient(): OkHttpClient.Builder {
        try {
            // Create a trust manager that does not validate certificate chains
            val trustAllCerts: Array<TrustManager> = arrayOf(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> {
                    return arrayOf()
                }
            })

            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustAllCerts, SecureRandom())

            val sslSocketFactory = sslContext.socketFactory
            val httpClient = OkHttpClient.Builder()
            httpClient.sslSocketFactory(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
            httpClient.hostnameVerifier { _: String?, _: SSLSession? -> true }

            return httpClient
        } catch (exception: Exception) {
            throw RuntimeException(exception)
        }
    }

    /**
     * Shared client; it stays null until the first getClient call builds it and assigns it here.
     */
    private var client: OkHttpClient? = null
    fun getClient(): OkHttpClient? {
        if (client == null) {
            // Both 60-second settings must be applied before build() builds the client.
            client = OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS).build()
            // These values are set on the built client's dispatcher, so every later request
            // through this shared client uses them.
            client?.dispatcher?.maxRequests = 50
            // OkHttp applies these limits to calls queued with enqueue. For example, an eleventh
            // concurrent call to one host waits in the queue even though fewer than 50 requests
            // are running overall.
            client?.dispatcher?.maxRequestsPerHost = 10
        }
        // After the first build, calls skip the block above and return the stored client with its
        // settings unchanged.
        return client
    }
}
