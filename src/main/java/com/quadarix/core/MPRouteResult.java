/*
 * Gson target for a whole directions reply. The status stays the raw string, and routes stays null
 * when the reply has no "routes" key.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The reply of a directions service (the venue directions server or Google Directions):
 * "status", "routes" and, on failure, "error_message".
 */
public class MPRouteResult {

    @SerializedName("status")
    private String status;

    @SerializedName("routes")
    private List<MPRoute> routes;

    /**
     * Public and read directly; null unless the reply carried an error message.
     */
    @SerializedName("error_message")
    public String errorMessage;

    public String getStatus() {
        return status;
    }

    public List<MPRoute> getRoutes() {
        return routes;
    }
}
