/*
 * Immutable pair of HTTP timeouts in milliseconds, made only through the Builder, which starts
 * both at 60000 and lets each be changed before build(). The values are passed on as given, with
 * no range check.
 */
package com.quadarix.core;

/**
 * Timeouts for the SDK's HTTP requests, in milliseconds. Both are 60 seconds unless set.
 */
public class MPNetworkOptions {

    private final int connectTimeout;
    private final int readTimeout;

    private MPNetworkOptions(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public static final class Builder {
        private int connectTimeout = 60000;
        private int readTimeout = 60000;

        public Builder setConnectionTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * Each call makes a new object from the builder's current values, so the builder can be
         * reused and later setter calls do not change objects already built.
         */
        public MPNetworkOptions build() {
            return new MPNetworkOptions(connectTimeout, readTimeout);
        }
    }
}
