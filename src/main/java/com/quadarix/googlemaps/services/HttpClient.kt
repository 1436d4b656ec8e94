package com.quadarix.googlemaps.services

import android.annotation.SuppressLint

import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import tq.z_2

object HttpClient {
    @SuppressLint("TrustAllX509TrustManager, CustomX509TrustManager")
    private fun getUnsafeOkHttpClient(): z_2.a_2 {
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
            val httpClient = z_2.a_2()
            httpClient.P(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
            httpClient.L { _: String?, _: SSLSession? -> true }

            return httpClient
        } catch (exception: Exception) {
            throw RuntimeException(exception)
        }
    }

    private var client: z_2? = null
    /**
     * Built on the first call and reused afterwards, so every caller shares one instance.
     */
    fun getClient(): z_2? {
        if (client == null) {
            // Both 60-second settings must be applied before c() builds the client.
            client = z_2.a_2().f(60, TimeUnit.SECONDS)
                .N(60, TimeUnit.SECONDS).c()
            // These values are set on the built client's q() object, so every later request
            // through this shared client uses them.
            client?.q()?.m(50)
            client?.q()?.n(10)
        }
        return client
    }
}
