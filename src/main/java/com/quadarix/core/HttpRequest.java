/*
 * Describes one HTTP call and turns it into an OkHttp request. Callers fill a HttpRequestBuilder,
 * whose build() checks the URL and body and applies defaults. It then adds fixed, cache and auth
 * headers and copies everything into a new HttpRequest through its private setters. The request
 * keeps the builder's own header map, not a copy. Later, buildRequest adds auth and session
 * headers to that same map, may swap the API host for the gateway URL, picks the verb from the
 * method code and returns the okhttp3.Request.
 */
package com.quadarix.core;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

final class HttpRequest {
    private String url;
    private File cacheFile;
    private String requestTag;
    private String lastModified;
    private int method = 1;
    private String body;
    private int bodyType;
    private HashMap headers;

    /**
     * Collects settings through chained setters that accept any value, null included; only build()
     * checks them.
     */
    final static class HttpRequestBuilder {
        private final String url;
        private int method;
        private int bodyType;
        private String tag = "";
        private String body;
        private File cacheFile = null;
        private String lastModified = null;
        /**
         * Filled only inside build() and then handed to the request itself, so two builds from one
         * builder share one map.
         */
        private final HashMap headers = new HashMap<>();
        private MPBookingAuthConfig authConfig = null;

        public HttpRequestBuilder(String url) {
            this.url = url;
        }

        public final HttpRequestBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public final HttpRequestBuilder setCacheFile(String fileName, String folder) {
            this.cacheFile = FileUtils.getFile(fileName, folder);
            return this;
        }

        public final HttpRequestBuilder setLastModified(String lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public final HttpRequestBuilder setMethod(int method) {
            this.method = method;
            return this;
        }

        /**
         * Code 1 is the only type ContentTypes can map; build() also turns an unset 0 into 1.
         */
        public final HttpRequestBuilder setJsonBody() {
            this.bodyType = 1;
            return this;
        }

        public final HttpRequestBuilder setAuthConfig(MPBookingAuthConfig config) {
            this.authConfig = config;
            return this;
        }

        public final HttpRequestBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        public final HttpRequest build() {
            if (TextUtils.isEmpty(url)) {
                throw new IllegalStateException("A url must be set");
            } else {
                // An unset method (0) becomes 1, the same code HttpRequest starts with.
                if (method == 0) {
                    method = 1;
                }

                if (bodyType == 0) {
                    bodyType = 1;
                }

                // Checked after defaulting, so the default method is covered too; an empty string
                // counts as a body, and only null fails.
                if (HttpMethods.requiresBody(method) && body == null) {
                    throw new IllegalArgumentException(StringBuilders.of("The method: ").append(HttpMethods.getName(method)).append("requires a body, but none was set").toString());
                } else {
                    headers.put("Accept-Encoding", "gzip");
                    headers.put("QuadaRix-SDK-Version", "Android/4.1.9-hotfix.1");

                    // Both sources write If-Modified-Since, so a lastModified set on the builder
                    // replaces the cache file's date: cache date A and lastModified B send B. An
                    // empty cache date adds nothing.
                    if(cacheFile != null) {
                        var cacheLastModified = FileUtils.formatLastModified(cacheFile);

                        if (!cacheLastModified.isEmpty()) {
                            headers.put("If-Modified-Since", cacheLastModified);
                        }
                    }

                    if (lastModified != null) {
                        headers.put("If-Modified-Since", lastModified);
                    }

                    // The access token goes in whenever a config is set, the tenant id only when
                    // it is not null.
                    if (null != authConfig) {
                        headers.put("user-access-token", authConfig.getAccessToken());
                        if (null != authConfig.getProviderTenantId()) {
                            headers.put("provider-tenantid", authConfig.getProviderTenantId());
                        }
                    }

                    // Only a non-null JSON body passes through hh.a_2.v, and the request stores
                    // the returned string, not the one given to setBody.
                    if (bodyType == 1 && body != null) {
                        body = hh.a_2.v(body);
                    }

                    final var req = new HttpRequest();
                    req.setUrl(url);
                    req.setRequestTag(tag);
                    req.setCacheFile(cacheFile);
                    req.setLastModified(lastModified);
                    req.setMethod(method);
                    req.setBody(body);
                    req.setBodyType(bodyType);
                    req.setHeaders(headers);
                    return req;
                }
            }
        }
    }

    private HttpRequest() {}

    private void setUrl(String url) {
        this.url = url;
    }

    private void setRequestTag(String tag) {
        this.requestTag = tag;
    }

    private void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    private void setBodyType(int bodyType) {
        this.bodyType = bodyType;
    }

    private void setHeaders(HashMap headers) {
        this.headers = headers;
    }

    final String getOrigin() {
        return StringBuilders.of("https://").append(this.url.split("/")[2]).toString();
    }

    private void setCacheFile(File file) {
        this.cacheFile = file;
    }

    public final File getCacheFile() {
        return this.cacheFile;
    }

    private void setMethod(int method) { this.method = method; }

    final int getMethod() { return this.method; }

    final String getUrl() { return this.url; }

    private void setBody(String body) {
        this.body = body;
    }

    /**
     * Adds headers to this request's own map, so repeated calls overwrite the same keys. Only URLs
     * starting with the QuadaRix API prefix get the Authorization header or the gateway
     * rewrite. With a gateway config, the session token goes on every URL.
     */
    final okhttp3.Request buildRequest(GatewayConfig gatewayConfig) {
        String requestUrl = this.url;
        var builder = new okhttp3.Request.Builder();
        // A null body is sent as an empty string, so the POST and DELETE branches always have a
        // body object.
        String content = this.body == null ? "" : this.body;

        // Body types other than 1 fail inside ContentTypes.getContentType, before any header is
        // touched.
        String contentType = ContentTypes.getContentType(this.bodyType);
        var body = okhttp3.RequestBody.create(content, okhttp3.MediaType.get(contentType));
        if (null != gatewayConfig) {
            if (this.url.startsWith("https://api.quadarix.com")) {
                String gatewayUrl = gatewayConfig.getPrimaryBackendUrl();
                // Add Authorization header to requests going to api.quadarix.com.
                if (QuadaRix.getAuthToken() != null && !QuadaRix.getAuthToken().isEmpty())
                {
                    // A null or empty token adds nothing here. Because the map lives on, an
                    // Authorization value put by an earlier call stays in it.
                    this.headers.put("Authorization","Bearer " + QuadaRix.getAuthToken());
                }
                //Actually the replace on the gateway url only happens on requests made to the original Gateway
                requestUrl = requestUrl.replace("https://api.quadarix.com", gatewayUrl);
            }
            if (null != gatewayConfig.getSessionToken()) {
                this.headers.put("X-Session-Token", gatewayConfig.getSessionToken());
            }
        }
        else {
            if(this.url.startsWith("https://api.quadarix.com")) {
            // Add Authorization header to requests going to api.quadarix.com.
                if (QuadaRix.getAuthToken() != null && !QuadaRix.getAuthToken().isEmpty()) {
                    this.headers.put("Authorization", "Bearer " + QuadaRix.getAuthToken());
                }
            }
        }

        // Zero-based index 1 selects POST. Index 2 selects DELETE, sending the body only if one
        // was set. Every other index selects GET.
        int methodIndex = IndexUtils.toZeroBased(this.method);
        if (methodIndex != 1) {
            if (methodIndex != 2) {
                builder.get();
            } else if (this.body != null) {
                builder.delete(body);
            } else {
                builder.delete();
            }
        } else {
            builder.post(body);
        }

        builder.url(requestUrl);
        builder.tag(this.requestTag);
        builder.headers(okhttp3.Headers.of(this.headers));
        return builder.build();
    }
}
