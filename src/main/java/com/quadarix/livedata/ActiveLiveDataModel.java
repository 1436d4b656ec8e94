/*
 * Models the JSON reply that lists the domain types a data set has live data for. Gson fills it
 * through the @SerializedName key.
 */
package com.quadarix.livedata;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The live data a data set has: the domain types that updates are published for.
 */
public class ActiveLiveDataModel {

    @SerializedName("domainTypes")
    private List<String> domainTypes;

    ActiveLiveDataModel() {
    }

    /**
     * @return the domain types with live data, e.g. "availability" and "occupancy"
     */
    public List<String> getDomainTypes() {
        // Null when the reply had no domainTypes key.
        return domainTypes;
    }
}
