/*
 * Immutable pair of the access token and the provider tenant id that a booking request sends; both
 * are stored as given, and the tenant id may be null.
 */
package com.quadarix.core;

/**
 * The credentials a booking request sends: the user's access token and, if there is one, the
 * booking provider's tenant id.
 */
public class MPBookingAuthConfig {

    private final String accessToken;
    private final String providerTenantId;

    public MPBookingAuthConfig(String accessToken, String providerTenantId) {
        this.accessToken = accessToken;
        this.providerTenantId = providerTenantId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getProviderTenantId() {
        return providerTenantId;
    }
}
