/*
 * Gson target for a venue's info; aliases stays null, not empty, when the JSON lists none.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * The descriptive part of a venue: the other names it can be searched by.
 */
public class MPVenueInfo {

    @SerializedName("aliases")
    private String[] aliases;

    public String[] getAliases() {
        return aliases;
    }
}
