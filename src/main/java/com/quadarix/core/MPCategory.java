/*
 * A category as Gson reads it: a key with a value in the loaded language, plus a group index that
 * is set later and not parsed.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A category locations can belong to: its key, and its name in the loaded language as value.
 */
public class MPCategory {

    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    /**
     * The id of the category's location group, set when the groups are built.
     */
    transient int groupIndex;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
