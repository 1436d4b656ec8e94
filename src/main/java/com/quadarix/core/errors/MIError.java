/*
 * Describes an SDK error as an int code, an HTTP status, a message and a free tag, with the known
 * codes defined as int constants. Most constructors resolve the code through MIErrorEnum.getEnum
 * and use its message unless one is passed in. One constructor joins a list of errors into a
 * single message built from each error's asString(). toString() gives readable text only in
 * developer mode for a nonzero code and falls back to Object.toString() otherwise.
 */
package com.quadarix.core.errors;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.quadarix.core.MPDebugLog;
import com.quadarix.core.StringBuilders;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

@Keep
@SuppressWarnings("unused")
public class MIError {

    /**
     * Kept only in source and declares no members or values. It marks int parameters as error
     * codes, but the compiler does not check the ints passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Documented
    public @interface MISDKErrorCode {
    }

    // Generic errors
    public static final int NO_ERROR = 0;
    /**
     * The constants are plain ints, so no two may share a value. Ranges group them by area: 10 to
     * 22 generic, 100s authorization, 1000s and 5000s data loader, 2000s floor tiles, 3000s
     * routing, 4000s image provider, 6000s live data, 7000s booking and 8000s HTTP.
     */
    public static final int UNKNOWN_ERROR = 20;
    public static final int PARSE_ERROR = 21;
    public static final int NETWORK_ERROR = 10;
    public static final int DATALOADER_OFFLINE_DATA_NOT_FOUND = 11;
    public static final int SDK_NOT_INITIALIZED = 22;
    // HTTP errors
    public static final int HTTP_UNHANDLED_CODE = 8000;
    public static final int HTTP_SERVER_ERROR_CODE = 8001;
    public static final int HTTP_CLIENT_ERROR_CODE = 8002;
    // Authorization Errors
    public static final int INVALID_API_KEY = 100;
    public static final int NO_AUTH_TOKEN = 110;
    // DataLoader Errors
    public static final int DATALOADER_SYNC_MULTI = 1000;
    public static final int DATALOADER_SOLUTION_NETWORK_ERROR = 1001;
    public static final int DATALOADER_SOLUTION_OFFLINE_DATA_NOT_FOUND = 1002;
    public static final int DATALOADER_APPCONFIG_NETWORK_ERROR = 1003;
    public static final int DATALOADER_APPCONFIG_OFFLINE_DATA_NOT_FOUND = 1004;
    public static final int DATALOADER_APPCONFIG_UNKNOWN_ERROR = 1006;
    public static final int DATALOADER_VENUES_NETWORK_ERROR = 1007;
    public static final int DATALOADER_VENUES_OFFLINE_DATA_NOT_FOUND = 1008;
    public static final int DATALOADER_BUILDINGS_NETWORK_ERROR = 1009;
    public static final int DATALOADER_BUILDINGS_OFFLINE_DATA_NOT_FOUND = 1010;
    public static final int DATALOADER_CATEGORIES_NETWORK_ERROR = 1011;
    public static final int DATALOADER_CATEGORIES_OFFLINE_DATA_NOT_FOUND = 1012;
    public static final int DATALOADER_LOCATIONS_NETWORK_ERROR = 1013;
    public static final int DATALOADER_LOCATIONS_OFFLINE_DATA_NOT_FOUND = 1015;
    public static final int DATALOADER_LOCATIONS_OFFLINE_LOCATION_ID_NOT_FOUND = 1016;
    public static final int DATALOADER_LOCATIONS_ONLINE_QUERY_UNKNOWN_ERROR = 1017;
    public static final int DATALOADER_LOCATIONS_ILOAD_DATA_NOT_FOUND = 1018;
    public static final int DATALOADER_LOCATIONS_ILOAD_UNKNOWN_ERROR = 1019;
    public static final int DATALOADER_LOCATIONS_ILOAD_PARSE_ERROR = 1020;
    public static final int DATALOADER_LOCATIONS_ILOAD_LOCATION_LIST_ERROR = 1021;
    public static final int DATALOADER_GRAPHS_NETWORK_ERROR = 1022;
    public static final int DATALOADER_GRAPHS_OFFLINE_DATA_NOT_FOUND = 1023;
    public static final int DATALOADER_GATEWAY_NETWORK_ERROR = 1024;
    public static final int DATALOADER_LOCDISPRULE_ICONLOAD_ERROR = 1025;
    public static final int DATALOADER_LOCDISPRULE_ICONLOAD_NOURL_ERROR = 1026;
    public static final int DATALOADER_LOCDISPRULE_ICONLOAD_NULLBMP_ERROR = 1027;
    public static final int DATALOADER_LOCDISPRULE_ICONLOAD_NO_ICON_URL_ERROR = 1028;
    public static final int DATALOADER_LOCDISPRULE_ICONLOAD_SAME_ICON_URL_WARN = 1029;
    public static final int DATALOADER_LOCDISPRULE_GETICON_NO_ICON_URL_ERROR = 1030;
    public static final int DATALOADER_PUSH_MESSAGES_UNKOWN_ERROR = 1031;
    public static final int DATALOADER_PUSH_MESSAGES_NOT_MODIFIED = 1032;
    public static final int DATALOADER_PUSH_MESSAGES_NO_NETWORK_ERROR = 1033;
    public static final int DATALOADER_LOCDISPRULE_ICONLOAD_IMAGE_EXT_NOT_SUPPORTED_ERROR = 1034;
    public static final int DATALOADER_SOLUTION_UNKNOWN_ERROR = 1035;
    public static final int DATALOADER_PUSH_MESSAGES_NETWORK_ERROR = 1036;
    public static final int DATALOADER_PUSH_MESSAGES_OFFLINE_DATA_NOT_FOUND = 1037;
    public static final int DATALOADER_USER_ROLES_NETWORK_ERROR = 1038;
    public static final int DATALOADER_USER_ROLES_OFFLINE_DATA_NOT_FOUND = 1039;
    public static final int DATALOADER_LOCATIONS_SERVICE_NOT_AVAILABLE_ERROR = 1040;
    public static final int DATALOADER_ROUTELAYER_NETWORK_ERROR = 1041;
    public static final int DATALOADER_ROUTELAYER_OFFLINE_DATA_NOT_FOUND = 1042;
    public static final int DATALOADER_GEOMETRY_NETWORK_ERROR = 1043;
    public static final int DATALOADER_GEOMETRY_OFFLINE_DATA_NOT_FOUND = 1044;
    public static final int DATALOADER_LOCATION_DATA_SOURCES_ERROR = 5000;
    public static final int DATALOADER_LOCATION_DATA_SOURCES_INVALID_SOURCE_ID = 5001;
    public static final int DATALOADER_DEFAULT_LOCATION_DATA_SOURCES_BFV_DATA_NOT_AVAILABLE = 5002;
    // Image provider errors
    public static final int IMAGEPROVIDER_UNKNOWN_ERROR = 4000;
    public static final int IMAGEPROVIDER_LOADER_NO_RESULT_ERROR = 4001;
    public static final int IMAGEPROVIDER_MISSING_BITMAP_ERROR = 4002;
    // Routing errors
    public static final int ROUTING_NETWORK_ERROR = 3001;
    public static final int ROUTING_UNKNOWN_ERROR = 3002;
    public static final int ROUTING_OFF_NETWORK_AND_NO_OFFLINE_DATA = 3003;
    public static final int ROUTING_OFF_NETWORK_CANNOT_CALCULATE_INTERNAL_ROUTE = 3004;
    public static final int ROUTING_OFF_NETWORK_CANNOT_CREATE_INTERNAL_ROUTE = 3005;
    public static final int ROUTING_ROUTE_NOT_FOUND = 3006;
    public static final int ROUTING_EITHER_ORIGIN_OR_DESTINATION_IS_NULL = 3007;
    public static final int ROUTING_DISTANCE_MATRIX_RESPONSE_ERROR = 3008;
    public static final int ROUTING_ROUTE_RESULT_PARSE_ERROR = 3009;
    public static final int ROUTING_DISTANCE_MATRIX_RESPONSE_PARSE_ERROR = 3010;
    public static final int ROUTING_ENTRY_POINTS_ERROR = 3011;
    public static final int ROUTING_TRANSIT_UNAVAILABLE = 3012;
    // Floortiles errors
    public static final int FLOORTILES_ERROR_1 = 2001;
    public static final int FLOORTILES_ERROR_2 = 2002;
    public static final int FLOORTILES_HTTP_NOT_MODIFIED = 2003;
    public static final int FLOORTILES_HTTP_ERROR = 2004;
    public static final int FLOORTILES_ERROR_4 = 2005;
    public static final int FLOORTILES_EXTRACT_CANCELED = 2006;
    public static final int FLOORTILES_EXTRACT_ABORTED = 2007;
    public static final int FLOORTILES_CHECK_FOR_UPDATES_HTTP_STATUS_NOT_MODIFIED = 2008;
    public static final int FLOORTILES_CHECK_FOR_UPDATES_HTTP_STATUS_ERROR = 2009;
    public static final int FLOORTILES_CHECK_FOR_UPDATES_PARSE_ERROR = 2010;
    // Booking service errors
    public static final int BOOKING_SERVICE_NETWORK_ERROR = 7000;
    public static final int BOOKING_SERVICE_DATA_ERROR = 7001;
    public static final int BOOKING_SERVICE_BAD_REQUEST_ERROR = 7002;
    // Live data errors
    public static final int LIVEDATA_CONNECTION_LOST = 6000;
    public static final int LIVEDATA_CONNECTION_FAILED = 6001;
    public static final int LIVEDATA_SUBSCRIPTION_FAILED = 6002;
    public static final int LIVEDATA_UNSUBSCRIPTION_FAILED = 6003;
    public static final int LIVEDATA_NOT_MODIFIED = 6004;
    public static final int LIVEDATA_STATE_NETWORK_FAILURE = 6005;

    /**
     * These fields are public and mutable. A status of 0 means no HTTP status, and it is left out
     * of both text forms. A code of 0 equals NO_ERROR, for which asString() returns an empty
     * string. tag is not read anywhere in this class.
     */
    public int status = 0;
    public int code = 0;
    public String message = "";
    public Object tag;

    /**
     * Other constructors chain here, and the field initializers supply the starting values they
     * then overwrite.
     */
    private MIError() {
    }

    public MIError(MIErrorEnum error) {
        this();
        this.code = error.getCode();
        this.message = error.getMessage();
    }

    /**
     * The stored code is the one the resolved enum reports, not the raw argument, and the message
     * is the enum's text.
     */
    public MIError(@MISDKErrorCode int code) {
        this();
        MIErrorEnum error = MIErrorEnum.getEnum(code);
        this.code = error.getCode();
        this.message = error.getMessage();
    }

    /**
     * Same as the enum form above, but also keeps an HTTP status for the text forms.
     */
    public MIError(MIErrorEnum error, int status) {
        this();
        this.code = error.getCode();
        this.message = error.getMessage();
        this.status = status;
    }

    public MIError(@MISDKErrorCode int code, int status) {
        this();
        MIErrorEnum error = MIErrorEnum.getEnum(code);
        this.code = error.getCode();
        this.message = error.getMessage();
        this.status = status;
    }

    /**
     * Keeps the given message instead of the enum's text.
     */
    public MIError(MIErrorEnum error, String message) {
        this();
        this.code = error.getCode();
        this.message = message;
    }

    /**
     * Resolves the code through getEnum, but keeps the caller's message.
     */
    public MIError(@MISDKErrorCode int code, String message) {
        MIErrorEnum error = MIErrorEnum.getEnum(code);
        this.code = error.getCode();
        this.message = message;
    }

    public MIError(MIErrorEnum error, String message, int status) {
        this();
        this.code = error.getCode();
        this.message = message;
        this.status = status;
    }

    /**
     * Unlike the other int constructors, this one stores code exactly as given, with no
     * MIErrorEnum lookup.
     */
    public MIError(@MISDKErrorCode int code, String message, int status) {
        this();
        this.code = code;
        this.message = message;
        this.status = status;
    }

    /**
     * Delegates to the list constructor, using the enum's code.
     */
    public MIError(MIErrorEnum errorType, List<MIError> errors) {
        this(errorType.getCode(), errors);
    }

    /**
     * Creates an MIError with a list of MIError objects.
     *
     * @param code   The error code.
     * @param errors A list of MIError objects.
     */
    public MIError(@MISDKErrorCode int code, List<MIError> errors) {
        // Each non-null entry adds a newline and then its asString(), so the message begins with a
        // newline; for errors A and B it is "\nA\nB". Null entries are skipped, so a list holding
        // only nulls leaves an empty message. An empty list gets a fixed placeholder instead. A
        // null list throws from isEmpty().
        this();
        this.code = code;
        if (!errors.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (MIError error : errors) {
                if (error != null) {
                    builder.append('\n');
                    builder.append(error.asString());
                }
            }
            this.message = builder.toString();
        } else {
            this.message = "Empty error list?";
        }
    }

    /**
     * Copies status, code and message; tag is not copied.
     */
    public MIError(MIError error) {
        this();
        this.status = error.status;
        this.code = error.code;
        this.message = error.message;
    }

    /**
     * Builds the text used when errors are joined by the list constructor. A message equal to the
     * enum's text, ignoring case, is returned alone. Otherwise the text is "code=" followed by the
     * enum's text, not the number, then ", " and the message if one is set.
     */
    private String asString() {
        String str = "";
        if (code != NO_ERROR) {
            MIErrorEnum error = MIErrorEnum.getEnum(code);
            if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase(error.getMessage()))
                str = message;
            else {
                if (!TextUtils.isEmpty(message))
                    str = StringBuilders.of("code=").append(error.getMessage()).
                            append(", ").append(message).toString();
                else
                    str = StringBuilders.of("code=").append(error.getMessage()).toString();
            }
            // A nonzero status is appended; for example, status 404 adds ", (HTTP)status= 404".
            if (status != 0) {
                str += ", (HTTP)status= " + status;
            }
        }
        return str;
    }

    @Override
    public String toString() {
        // Outside developer mode, or for NO_ERROR, execution skips to Object.toString(), which
        // gives the class name and hash.
        if (MPDebugLog.isDeveloperMode() && this.code != NO_ERROR) {
            String str = "";
            MIErrorEnum error = MIErrorEnum.getEnum(code);

            if (!TextUtils.isEmpty(this.message) && this.message.equalsIgnoreCase(error.getMessage()))
                str = this.message;
            else {
                // Unlike asString(), this shows both the number and the enum text, and appends the
                // message even when it is empty. Code 21 with message "bad" gives "code=21: <enum
                // text>, bad".
                str = StringBuilders.of("code=").append(error.getCode()).
                        append(": ").append(error.getMessage()).
                        append(", ").append(message).toString();
            }
            if (this.status != 0) {
                str += ", (HTTP)status= " + this.status;
            }

            return str;
        }

        return super.toString();
    }
}
