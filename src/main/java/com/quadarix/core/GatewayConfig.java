/*
 * Holds gateway settings that Gson fills from the JSON keys named in the annotations: backend
 * urls, a session token and auth fields. The auth fields are read only through toAuthDetails,
 * which copies them into a new MPAuthDetails.
 */
package com.quadarix.core;

import java.util.Arrays;
import java.util.List;

import com.google.gson.annotations.SerializedName;

final class GatewayConfig {

    @SerializedName("backendUrls")
    private String[] backendUrls;

    @SerializedName("sessionToken")
    private String sessionToken;

    @SerializedName("authIssuer")
    private String authIssuer;

    @SerializedName("authClients")
    private List<Object> authClients;

    @SerializedName("authRequired")
    private boolean authRequired;

    /**
     * Gson fills the private fields after this no-argument constructor.
     */
    GatewayConfig() {}

    /**
     * Needs backendUrls set and non-empty, or it throws.
     */
    String getPrimaryBackendUrl() {return backendUrls[0];}

    String[] getBackendUrls() {
        return backendUrls;
    }

    void setBackendUrls(final String[] backendUrls) { this.backendUrls = backendUrls; }

    MPAuthDetails toAuthDetails() {
        MPAuthDetails authDetails = new MPAuthDetails();

        authDetails.setAuthClients(authClients);
        authDetails.setAuthIssuer(authIssuer);
        authDetails.setAuthRequired(authRequired);

        return authDetails;
    }

    String getSessionToken() {return sessionToken;}

    @Override
    public String toString() {
        // Leaves out the auth fields and prints the labels MPGateway and m-prefixed names.
        return "MPGateway{" +
                "mBackendUrls=" + Arrays.toString(backendUrls) +
                ", mSessionToken='" + sessionToken + '\'' +
                '}';
    }
}
