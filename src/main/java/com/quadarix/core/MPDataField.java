/*
 * A single string value as Gson reads it from a location's custom field or contact entry.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A custom field or contact entry of a location: {"value": "..."}.
 */
public class MPDataField {

    @SerializedName("value")
    private String value;

    public String getValue() {
        return value;
    }
}
