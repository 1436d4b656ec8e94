/*
 * Maps each SDK error to a fixed numeric code and a readable message, grouped by area: generic,
 * HTTP, authorization, data loading, floor tiles, routing and live data. A caller that holds only
 * a code turns it back into an entry with getEnum, then reads getCode and getMessage from that
 * entry. The entries are constants, and their code and message never change after construction.
 */
package com.quadarix.core.errors;

import androidx.annotation.NonNull;

/**
 * The SDK's error codes, each with a message saying what it means. The codes are the ones MIError
 * names in its constants.
 */
public enum MIErrorEnum {

    // Generic errors
    NETWORK_ERROR(10, "A network error stopped the content from loading or synchronizing"),
    DATALOADER_OFFLINE_DATA_NOT_FOUND(11, "No connection and no offline data found"),
    /**
     * UNKNOWN_ERROR is also what getEnum returns for any code no entry claims, so a lookup of 20
     * and a lookup of an unlisted code give the same entry.
     */
    UNKNOWN_ERROR(20, "Unknown error"),
    SDK_NOT_INITIALIZED(22, "The SDK has not been initialized"),
    // HTTP errors
    HTTP_UNHANDLED_CODE(8000, "Unhandled HTTP status"),
    HTTP_SERVER_ERROR_CODE(8001, "HTTP server error"),
    HTTP_CLIENT_ERROR_CODE(8002, "HTTP client error"),
    // Authorization errors
    INVALID_API_KEY(100, "Invalid API key"),
    // DataLoader errors
    DATALOADER_SYNC_MULTI(1000, "One or more errors occurred while synchronizing content"),
    /**
     * Codes in the data loading range have gaps, for example 1001, 1005 and 1006 have no entry, so
     * getEnum resolves such codes to UNKNOWN_ERROR.
     */
    DATALOADER_SOLUTION_OFFLINE_DATA_NOT_FOUND(1002, "No connection and no offline solution data found"),
    DATALOADER_APPCONFIG_NETWORK_ERROR(1003, "A network error stopped the app config from loading"),
    DATALOADER_APPCONFIG_OFFLINE_DATA_NOT_FOUND(1004, "No connection and no offline app config found"),
    DATALOADER_VENUES_NETWORK_ERROR(1007, "A network error stopped the venues from loading"),
    DATALOADER_VENUES_OFFLINE_DATA_NOT_FOUND(1008, "No connection and no offline venue data found"),
    DATALOADER_BUILDINGS_NETWORK_ERROR(1009, "A network error stopped the buildings from loading"),
    DATALOADER_BUILDINGS_OFFLINE_DATA_NOT_FOUND(1010, "No connection and no offline building data found"),
    DATALOADER_CATEGORIES_NETWORK_ERROR(1011, "A network error stopped the categories from loading"),
    DATALOADER_CATEGORIES_OFFLINE_DATA_NOT_FOUND(1012, "No connection and no offline category data found"),
    DATALOADER_LOCATIONS_NETWORK_ERROR(1013, "A network error stopped the locations from loading"),
    DATALOADER_LOCATIONS_OFFLINE_DATA_NOT_FOUND(1015, "No connection and no offline location data found"),
    DATALOADER_GRAPHS_NETWORK_ERROR(1022, "A network error stopped the route graph from loading"),
    DATALOADER_GRAPHS_OFFLINE_DATA_NOT_FOUND(1023, "No connection and no offline route graph found"),
    DATALOADER_SOLUTION_UNKNOWN_ERROR(1035, "No solution is loaded"),
    DATALOADER_USER_ROLES_NETWORK_ERROR(1038, "A network error stopped the user roles from loading"),
    DATALOADER_USER_ROLES_OFFLINE_DATA_NOT_FOUND(1039, "No connection and no offline user role data found"),
    DATALOADER_LOCATIONS_SERVICE_NOT_AVAILABLE_ERROR(1040, "The location service is not available"),
    DATALOADER_ROUTELAYER_NETWORK_ERROR(1041, "A network error stopped the route layers from loading"),
    DATALOADER_ROUTELAYER_OFFLINE_DATA_NOT_FOUND(1042, "No connection and no offline route layer data found"),
    DATALOADER_GEOMETRY_NETWORK_ERROR(1043, "A network error stopped the geometry from loading"),
    DATALOADER_GEOMETRY_OFFLINE_DATA_NOT_FOUND(1044, "No connection and no offline geometry data found"),
    // Floortiles errors
    FLOORTILES_ERROR_1(2001, "The floor tiles archive could not be unpacked"),
    // Routing errors
    ROUTING_NETWORK_ERROR(3001, "The route request failed"),
    ROUTING_UNKNOWN_ERROR(3002, "Unknown routing error"),
    ROUTING_OFF_NETWORK_CANNOT_CREATE_INTERNAL_ROUTE(3005, "No route could be created on the venue graph"),
    ROUTING_ROUTE_NOT_FOUND(3006, "No route found"),
    ROUTING_EITHER_ORIGIN_OR_DESTINATION_IS_NULL(3007, "The origin or the destination is missing"),
    ROUTING_DISTANCE_MATRIX_RESPONSE_ERROR(3008, "The distance matrix request failed"),
    ROUTING_ROUTE_RESULT_PARSE_ERROR(3009, "The route result could not be parsed"),
    ROUTING_DISTANCE_MATRIX_RESPONSE_PARSE_ERROR(3010, "The distance matrix result could not be parsed"),
    ROUTING_ENTRY_POINTS_ERROR(3011, "No entry points found between the venue and the outdoors"),
    // Live data errors
    LIVEDATA_CONNECTION_LOST(6000, "Live data connection lost"),
    LIVEDATA_CONNECTION_FAILED(6001, "Live data connection failed"),
    LIVEDATA_SUBSCRIPTION_FAILED(6002, "Live data subscription failed"),
    LIVEDATA_UNSUBSCRIPTION_FAILED(6003, "Live data unsubscription failed"),
    LIVEDATA_NOT_MODIFIED(6004, "Live data not modified"),
    LIVEDATA_STATE_NETWORK_FAILURE(6005, "The live data state could not be fetched");

    /**
     * Codes must stay unique across entries, because getEnum returns the first entry in
     * declaration order whose code matches. A duplicate code would make the later entry
     * unreachable by lookup.
     */
    private final int code;
    private final String message;

    MIErrorEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    /**
     * A code that no entry has gives UNKNOWN_ERROR.
     */
    @NonNull
    public static MIErrorEnum getEnum(int code) {
        // Linear scan over values(), which builds a fresh array on each call. Example:
        // getEnum(1003) stops at DATALOADER_APPCONFIG_NETWORK_ERROR, while getEnum(1005) compares
        // against every entry and then falls through to UNKNOWN_ERROR.
        for (MIErrorEnum error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return UNKNOWN_ERROR;
    }
}
