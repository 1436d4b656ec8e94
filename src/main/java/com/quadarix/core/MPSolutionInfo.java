/*
 * Gson target for a solution's info block; getName returns null when the JSON has no name.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * What the sync service tells about a solution itself: {"name": "..."}.
 */
public class MPSolutionInfo {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
