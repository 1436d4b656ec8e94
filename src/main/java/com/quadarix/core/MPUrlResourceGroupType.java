/*
 * Maps manifest type strings onto group kinds and each kind onto a storage subfolder; images and
 * external images share one folder, so their files land side by side.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * The kind of a resource group in a data set's resource manifest (its JSON "type"). The name is
 * the subfolder of the data set's folder its files are stored in; data files have none and lie in
 * the data set's folder itself, where the loaders look for them.
 */
public enum MPUrlResourceGroupType {
    @SerializedName("data") TYPE_DATA(null),
    @SerializedName("images") TYPE_IMAGES("images"),
    @SerializedName("externalImages") TYPE_EXT_IMAGES("images"),
    @SerializedName("tiles") TYPE_TILES("tiles");

    /**
     * Differs from the enum's name(): TYPE_IMAGES.name() is "TYPE_IMAGES" while getName() gives
     * "images".
     */
    private final String name;

    MPUrlResourceGroupType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
