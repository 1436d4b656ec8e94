/*
 * Gson fills the name and display rule from the keys "name" and "displayRule"; there are no
 * setters, so the values change only by deserialisation.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A location type of a solution and the display rule its locations inherit.
 */
public class MPPOIType {

    @SerializedName("name")
    private String name;

    @SerializedName("displayRule")
    private MPImmutableDisplayRule displayRule;

    public String getName() {
        return name;
    }

    MPImmutableDisplayRule getDisplayRule() {
        return displayRule;
    }
}
