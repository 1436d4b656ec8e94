/*
 * Gson target for one key and value pair; each field is null when its key is missing from the
 * JSON.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A role an app user can have: its key, which routes and location queries send, and its name in
 * the loaded language as value.
 */
public class MPUserRole {

    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
