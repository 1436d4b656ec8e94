/*
 * Holds a solution's app settings as Gson reads them; only the logging settings are mapped, and
 * the getter is package-private.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * The app settings of a solution: {"loggingConfig": {"eventLoggingEnabled": bool}}.
 */
public class MPAppConfig {

    @SerializedName("loggingConfig")
    private LoggingConfig loggingConfig;

    LoggingConfig getLoggingConfig() {
        return loggingConfig;
    }
}
