/*
 * Holds the id of a data set as Gson reads it.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * The data set a solution's content belongs to, as the sync service describes it.
 */
public class MPDataSet {

    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }
}
