/*
 * Sends HTTP requests through one shared OkHttp client and passes the results back on the
 * background executor. fetchIfValid checks the URL and picks a path by request method, and every
 * path ends in enqueue. enqueue builds the OkHttp request with the current gateway and turns
 * failures into synthetic status codes. For string callbacks, handleResponse may write the body to
 * the request's cache file, reads it as text and posts the result. The gateway, the network
 * options and the lazily built client are static state shared by all calls. setNetworkOptions has
 * to run before a request for its timeouts to apply.
 */
package com.quadarix.core;

import android.annotation.SuppressLint;
import android.webkit.URLUtil;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.quadarix.core.errors.MIError;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class UrlClient {

    public static final int NONE = 0;

    /**
     * Guards the cache-file writes in handleResponse and every readAll call, so only one stream is
     * copied or read at a time across all threads.
     */
    private static final Object lock = new Object();

    /**
     * Set from the gateway response. enqueue and fetchBytes pass it to buildRequest, and
     * measureLatency reads its session token. It stays null until a gateway response has been
     * parsed.
     */
    private static GatewayConfig gateway;
    private static OkHttpClient httpClient;
    private static MPNetworkOptions networkOptions;


    /** Should be called to pass MPNetworkOptions to UrlClient, before making any network requests */
    static void setNetworkOptions(MPNetworkOptions options)
    {
        networkOptions = options;
        // Clearing the client makes the next getHttpClient call rebuild it with the new timeouts.
        // Calls already queued keep the old client.
        httpClient = null; // will be re-initialized next time getHttpClient is called
    }

    static MPNetworkOptions getNetworkOptions()
    {
        return networkOptions;
    }

    /**
     * Creates a client builder that accepts any certificate and any host name.
     */
    private static OkHttpClient.Builder createTrustAllClientBuilder() {
        try {
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @SuppressLint("TrustAllX509TrustManager")
                        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                        }

                        @SuppressLint("TrustAllX509TrustManager")
                        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                        }
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            clientBuilder.hostnameVerifier((hostname, session) -> verifyHostname(hostname, session));
            return clientBuilder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void fetch(final HttpRequest request, final HttpResponseCallback cb)
    {
        enqueueWrapped(request, cb);
    }

    // Request methods 1 and 3 go through fetchAsync, method 2 through fetchInBackground
    static void fetchIfValid(HttpRequest request, HttpResponseCallback cb) {
        // An invalid URL, or a method other than 1, 2 or 3, is dropped silently: no request is
        // sent and cb is never called.
        if (URLUtil.isValidUrl(request.getUrl()))
        {
            if(request.getMethod() == 1 || request.getMethod() == 3)
            {
                fetchAsync(request, cb);
            }
            else if (request.getMethod() == 2)
            {
                fetchInBackground(request, cb);
            }
        }
    }

    private static void fetchInBackground(final HttpRequest request, final HttpResponseCallback cb)
    {
        Runnable runnable = () -> fetch(request, cb);
        BackgroundExecutor.execute(runnable);
    }

    private static void fetchAsync(HttpRequest request, HttpResponseCallback cb) {
        // The callback is wrapped by getHTTPRequestCallback, so the raw stream passes through
        // handleResponse before cb receives a string.
        Runnable runnable = () -> fetchWithHandler(request, getHTTPRequestCallback(request, cb));
        BackgroundExecutor.execute(runnable);
    }

    /**
     * Dispatches the same way as the callback overload, but the handler gets the raw stream. It
     * has to read the stream before returning, because enqueue closes the body afterwards.
     */
    static void fetchIfValid(HttpRequest request, ResponseHandler handler)
    {
        if(URLUtil.isValidUrl(request.getUrl()))
        {
            if(request.getMethod() == 1 || request.getMethod() == 3)
            {
                fetchAsync(request, handler);
            }
            else if(request.getMethod() == 2)
            {
                fetchInBackground(request, handler);
            }
        }
    }

    private static void fetchInBackground(final HttpRequest request, final ResponseHandler handler)
    {
        Runnable runnable = () -> fetch(request, handler);
        BackgroundExecutor.execute(runnable);
    }

    private static void fetchAsync(final HttpRequest request, final ResponseHandler handler)
    {
        Runnable runnable = () -> fetchWithHandler(request, handler);
        BackgroundExecutor.execute(runnable);
    }

    private static void fetchWithHandler(HttpRequest request, final ResponseHandler handler)
    {
        enqueue(request, handler);
    }

    private static void fetch(HttpRequest request, final ResponseHandler handler)
    {
        enqueue(request, handler);
    }

    private static void enqueueWrapped(HttpRequest request, HttpResponseCallback cb)
    {
        enqueue(request, getHTTPRequestCallback(request, cb));
    }

    /**
     * Turns a raw response into a string for responseCallback. The reading happens on the OkHttp
     * callback thread, before enqueue closes the body. Delivery is then posted to the executor, so
     * the callback runs off that thread.
     */
    private static void handleResponse(final HttpRequest request, HttpResponseCallback responseCallback, final HttpRequest effectiveRequest,
                                          InputStream responseStream, int statusCode, String lastModified)
    {
        String result = null;
        boolean didWriteToDisk = false;

        // Only a status the classifier puts in class 2 is read. Any other status goes to
        // deliverError with a null result.
        if (StatusCodeClassifier.getStatusClass(statusCode) == 2)
        {
            //prohibit caching of responses requested with user role ids
            boolean writeToDisk = request.getOrigin().equals("https://api.service.example") ? !request.getUrl().contains("&appUserRoleIds=") : true;

            // writeToDisk is false only when the request's origin is the API host and its URL
            // carries an appUserRoleIds query parameter. Such bodies are read straight from the
            // stream instead of being cached.
            File file = null;
            if (request.getCacheFile() != null && responseStream != null && writeToDisk)
            {
                file = request.getCacheFile();

                // Creates missing parent directories so the copy has a place to write.
                if (file.getParentFile() != null && !file.getParentFile().exists())
                {
                    file.getParentFile().mkdirs();
                }

                synchronized (lock)
                {
                    // The copy runs under lock. A null return means it failed.
                    file = FileUtils.copyStreamToFile(file, responseStream);
                    if (file != null && lastModified != null && file.exists())
                    {
                        // The file's timestamp mirrors the server's Last-Modified. If the header
                        // does not parse to a positive time, the timestamp is set to 0.
                        long time = 0;
                        Date date = DateUtils.parseDate(lastModified);
                        if (date != null)
                        {
                            time = date.getTime();
                        }
                        if (time > 0)
                        {
                            file.setLastModified(time);
                        }
                        else
                        {
                            file.setLastModified(0);
                        }

                    }
                }

                // The reported status reflects the cache outcome, not the server. For example, a
                // 204 whose copy succeeds is delivered as 200, and a failed copy is delivered as
                // 404.
                if (file != null)
                {
                    statusCode = 200;
                }
                else
                {
                    statusCode = 404;
                }
                // Set even when the copy failed, so the text below is then read back from the
                // cache file and may come out null.
                didWriteToDisk = true;
            }

            if (!didWriteToDisk)
            {
                // Reached when there is no cache file, no stream, or caching is barred. A null
                // stream gives a null result.
                result = readAll(responseStream);
            }
            else
            {
                try {
                    // Reads back the file just written, so the text is whatever the copy left on
                    // disk.
                    result = readAll(new FileInputStream(request.getCacheFile()));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            if (responseCallback != null)
            {
                // The text is passed through hh.a_2.v before delivery. The lambda needs
                // effectively final copies of the result and the possibly rewritten status.
                final String deliveredResult = hh.a_2.v(result);
                final int finalStatusCode = statusCode;
                Runnable runnable = () -> deliverResult(responseCallback, request, deliveredResult, finalStatusCode, lastModified);
                BackgroundExecutor.execute(runnable);
            }
        }
        else
        {
            if (responseCallback != null)
            {
                final int finalStatusCode = statusCode;
                Runnable runnable = () -> deliverError(responseCallback, request, finalStatusCode, lastModified);
                BackgroundExecutor.execute(runnable);
            }
        }

        // Logs the final status, which may have been rewritten to 200 or 404 above.
        MPDebugLog.LogI("x4", "Response from: " +request.getUrl() + " ResponseCode : " + statusCode + " WrittenToDisk: " + didWriteToDisk);
    }

    private static void deliverResult(HttpResponseCallback responseCallback, final HttpRequest request, String result, int statusCode, String lastModified) {
        responseCallback.onResponse(request, result, statusCode, lastModified);
    }

    private static void deliverError(HttpResponseCallback responseCallback ,final HttpRequest request, int statusCode, String lastModified) {
        responseCallback.onResponse(request, null, statusCode, lastModified);
    }

    private UrlClient()
    {
        //Prevent instantiation
    }

    /**
     * Adapts a string callback to ResponseHandler and binds the original request, so
     * handleResponse can check its origin and cache file.
     */
    private static ResponseHandler getHTTPRequestCallback(final HttpRequest request, final HttpResponseCallback cb)
    {
        return (effectiveRequest, inputStream, responseCode, lastModified) -> UrlClient.handleResponse(request, cb, effectiveRequest, inputStream, responseCode, lastModified);
    }

    /*
     * Called once the backend urls are sorted; stores the gateway.
     */
    private static void setGateway(GatewayConfig config, MIError error)
    {
        MPDebugLog.LogD("x4", "Setting new MPGateway for UrlClient");
        // The error from URL sorting is not checked; the config is stored either way.
        UrlClient.gateway = config;
    }

    /**
     * Measures round-trip time on the executor. The callback is called only if the request
     * completes without an IOException.
     */
    static void fetchLatency(final String url, final LatencyCallback callback)
    {
        Runnable runnable = ()-> measureLatency(url, callback);
        BackgroundExecutor.execute(runnable);
    }

    private static void measureLatency(final String url, final LatencyCallback callback) {

        Headers.Builder headersBuilder = new Headers.Builder();

        headersBuilder.add("Accept-Encoding", "gzip");
        headersBuilder.add("QuadaRix-SDK-Version", "Android/4.1.9-hotfix.1");

        // The session token header is added only once a gateway with a token has been set.
        if (gateway != null && gateway.getSessionToken() != null)
        {
            headersBuilder.add("X-Session-Token", gateway.getSessionToken());
        }

        Headers headers = headersBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .get()
                .build();

        Request originRequest = new Request.Builder(request).build();

        try {
            Response response = FirebasePerfOkHttpClient.execute(getHttpClient().newCall(request));

            // Latency is the time between OkHttp sending the request and receiving the response
            // headers. For example, sent at 1000 ms and received at 1130 ms gives 130.
            int latency = (int) (response.receivedResponseAtMillis() - response.sentRequestAtMillis());

            response.close();
            callback.onLatency(latency);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stream line by line under lock and joins the lines without separators, so two
     * lines a and b come back as ab. Bytes are decoded with the platform default charset. Returns
     * null for a null stream or on an IOException, and in that case the stream is left open.
     */
    private static String readAll(InputStream is)
    {
        String contents = null;
        synchronized (lock)
        {
            if (is != null)
            {
                try {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    is.close();
                    contents = sb.toString();
                } catch (IOException e) {
                }
            }
        }
        return contents;
    }

    /**
     * Downloads the whole body into memory synchronously, so it must be called off the main
     * thread. Only status 200 yields bytes. Any other status, or an IOException, gives null.
     */
    static byte[] fetchBytes(HttpRequest request)
    {
        InputStream stream = null;
        Response response = null;

        try {
            Request okRequest = request.buildRequest(gateway);

            response = FirebasePerfOkHttpClient.execute(getHttpClient().newCall(okRequest));

            if (response.code() == 200)
            {
                String contentEncoding = response.header("Content-Encoding");

                ResponseBody body = response.body();

                if (body != null)
                {
                    stream = new BufferedInputStream(body.source().inputStream());
                }

                // A Content-Encoding that contains gzip, in any letter case, makes the body
                // decompress as it is read.
                if (contentEncoding != null && contentEncoding.toLowerCase(Locale.ROOT).contains("gzip"))
                {
                    stream = new GZIPInputStream(stream);
                }
            }
            else
            {
                // The body is not read; closing the response releases its connection.
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (response != null)
            {
                response.close();
            }
            stream = null;
        }

        if (stream != null)
        {
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                BufferedInputStream input = new BufferedInputStream(stream, 4096);

                // Transfer bytes from the input stream to the output buffer
                byte[] buffer = new byte[4096];
                int n;

                // Read bytes until EOF
                while ((n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                }

                // Close and clean up
                output.flush();
                output.close();
                input.close();

                // Bytes are returned only after the whole body has been read.
                return output.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                response.close();
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Resolves the gateway config for the solution. The listener gets null for any non-null
     * response body and MIError 8001 when the body is null.
     */
    static void fetchGateway(final String solutionId, final OnResultReadyListener listener) {
        HashMap<String, String> templateParams = new HashMap<>(1);
        templateParams.put("solutionId", solutionId);

        MPUriTemplate uriTemplate = new MPUriTemplate();
        uriTemplate.setTemplate("https://api.service.example/{solutionId}/api");
        String url = uriTemplate.generate(templateParams);

        HttpRequest request = (new HttpRequest.HttpRequestBuilder(url)).setTag(url).build();
        // Both fetchIfValid overloads take a four-argument functional type, so the cast picks the
        // string-callback overload for this lambda.
        fetchIfValid(request,
                (HttpResponseCallback) (httpRequest, responseString, statusCode, lastModified) -> onGatewayResponse(listener, httpRequest, responseString, statusCode, lastModified));
    }

    private static void onGatewayResponse(OnResultReadyListener listener, HttpRequest request, String responseString, int statusCode, String lastModified) {
        if (responseString != null) {
            // A body that does not parse still counts as success for the listener; only a warning
            // is logged.
            GatewayConfig gatewayConfig = MPJsonParser.parse(responseString, GatewayConfig.class);
            if (gatewayConfig != null) {
                MPDebugLog.LogD("x4", "Setting new MPGateway for UrlClient");
                // The unsorted config is stored at once, then stored again by setGateway when
                // sortUrls calls back.
                UrlClient.gateway = gatewayConfig;
                //Sort the gateway's API urls
                BackendSelector.sortUrls(gatewayConfig, error -> UrlClient.setGateway(gatewayConfig, error));
            } else {
                MPDebugLog.LogW("x4", "Error in gateway resolving");
            }

            listener.onResultReady(null);
        } else {
            listener.onResultReady(new MIError(8001));
        }
    }

    /**
     * Every request ends here. Errors never reach the caller as exceptions: failures become
     * synthetic status codes passed to handler with a null stream.
     */
    private static void enqueue(HttpRequest request, final ResponseHandler handler) {
        Request okRequest = request.buildRequest(gateway);

        try {
            Call call = getHttpClient().newCall(okRequest);

            Callback callback = new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {

                    // 400 is the default for failures that match neither case below.
                    int responseCode=400;
                    String message;

                    // The exact class is compared, so a subclass of UnknownHostException falls
                    // through to 400.
                    if(e.getClass() == UnknownHostException.class) {
                        message = "UnknownHostException for " + request.getUrl();
                        responseCode = 404; //Set status code to Not Found

                    } else if (Objects.equals(e.getMessage(), "timeout")) {
                        message = "Connection timed out : " + request.getUrl();
                        responseCode = 408; //Set status code to Request Timeout

                    } else {
                        message = "Unknown error: " + e.getMessage();
                    }

                    MPDebugLog.LogE("x4", message);

                    if (handler != null)
                    {
                        handler.onResponse(request, null, responseCode, null);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    int responseCode = response.code();
                    String lastModified = null;

                    InputStream stream = null;
                    // The body stream is opened only for class 2 statuses. Other statuses reach
                    // the handler with a null stream and a null lastModified.
                    if (StatusCodeClassifier.getStatusClass(responseCode) == 2)
                    {
                        String contentEncoding = response.header("Content-Encoding");

                        ResponseBody body = response.body();

                        if (body != null)
                        {
                            stream = new BufferedInputStream(body.source().inputStream());
                        }

                        if (contentEncoding != null && contentEncoding.toLowerCase(Locale.ROOT).contains("gzip"))
                        {
                            stream = new GZIPInputStream(stream);
                        }

                        lastModified = response.header("Last-Modified");

                        // A Last-Modified value that does not parse is passed on as null, so
                        // handleResponse only ever gets a parseable date or null.
                        if (DateUtils.parseDate(lastModified) == null) {
                            lastModified = null;  // ignore dates that can't be parsed
                        }

                        MPDebugLog.LogI("x4", "Response from: " + request.getUrl() + " ResponseCode : " + responseCode);
                    }

                    // The handler runs synchronously here and must be finished with the stream
                    // before the body is closed below.
                    if (handler != null)
                        handler.onResponse(request, stream, responseCode, lastModified);

                    if(response.body() != null) {
                        response.body().close();
                    }
                }
            };

            // The call is sent asynchronously, and OkHttp runs the callback on its own threads.
            FirebasePerfOkHttpClient.enqueue(call, callback);
        }
        catch (Exception ex)
        {
            // Exceptions thrown while creating or enqueuing the call are reported as status 503
            // with no stream.
            MPDebugLog.LogE("x4",ex.getMessage());
            if (handler != null)
                handler.onResponse(request, null, 503, null);
        }
    }

    /**
     * Builds the client on first use. Timeouts come from networkOptions in milliseconds when it is
     * set, and are otherwise 60 seconds each. The dispatcher then allows 50 concurrent requests in
     * total and 10 per host.
     */
    static OkHttpClient getHttpClient()
    {
        if (httpClient == null)
        {
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

            if (networkOptions != null)
            {
                httpClientBuilder.connectTimeout(networkOptions.getConnectTimeout(), TimeUnit.MILLISECONDS);
                httpClientBuilder.readTimeout(networkOptions.getReadTimeout(), TimeUnit.MILLISECONDS);
            }
            else
            {
                httpClientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
                httpClientBuilder.readTimeout(60L, TimeUnit.SECONDS);
            }

            httpClient = httpClientBuilder.build();
            httpClient.dispatcher().setMaxRequests(50);
            httpClient.dispatcher().setMaxRequestsPerHost(10);
        }

        return httpClient;
    }

    private static boolean verifyHostname(String hostname, SSLSession sslSession) {
        return true;
    }

    /**
     * Returns null until a gateway response has been parsed.
     */
    static GatewayConfig getGateway() {
        return gateway;
    }
}
