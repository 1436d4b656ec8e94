package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Logging is off unless JSON or the setter turns it on, because the boolean defaults to false.
 */
final class LoggingConfig {

    //A switch to enable or disable logging of events completely.
    @SerializedName("eventLoggingEnabled")
    private boolean eventLoggingEnabled;

    final boolean isEventLoggingEnabled() {
        return eventLoggingEnabled;
    }

    final void setEventLoggingEnabled(boolean eventLoggingEnabled) {
        this.eventLoggingEnabled = eventLoggingEnabled;
    }
}
