package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/* Holds property names and rows of their values, read from JSON.
 */
final class PropertyValues {

    @SerializedName("properties")
    private String[] properties;

    @SerializedName("values")
    private String[][] values;

    public final String[] getProperties() {
        return this.properties;
    }

    /**
     * The index must lie within the parsed rows; otherwise ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public final String[] getValueRow(int index) {
        return this.values[index];
    }
}
