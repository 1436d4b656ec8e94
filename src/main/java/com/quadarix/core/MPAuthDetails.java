/*
 * Holds a solution's sign-in settings, filled by package-private setters and read by public
 * getters. Until they are set, the fields stay null and authRequired stays false.
 */
package com.quadarix.core;

import java.util.List;

/**
 * How users of a solution sign in, as its gateway tells: the issuer, the clients and whether
 * signing in is required.
 */
public class MPAuthDetails {

    /**
     * Kept as plain Object entries; their shape is not read here.
     */
    private List<Object> authClients;
    private String authIssuer;
    private boolean authRequired;

    void setAuthClients(List<Object> authClients) {
        this.authClients = authClients;
    }

    void setAuthIssuer(String authIssuer) {
        this.authIssuer = authIssuer;
    }

    void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }

    public List<Object> getAuthClients() {
        return authClients;
    }

    public String getAuthIssuer() {
        return authIssuer;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }
}
