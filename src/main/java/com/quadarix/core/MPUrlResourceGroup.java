/*
 * Gson target for one manifest group: its type, its URLs and their estimated size. The URL list is
 * created lazily, so package callers can append to it whether or not Gson has filled it.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class MPUrlResourceGroup {
    @SerializedName("estimatedSize")
    private long estimatedSize;

    @SerializedName("urls")
    private List<String> urls;

    /**
     * Null when the JSON "type" matches no enum constant, so such a group is found only by a null
     * lookup.
     */
    @SerializedName("type")
    private MPUrlResourceGroupType type;

    /**
     * @return The estimated total size of all URL to be fetched
     */
    public long getEstimatedSize() {
        return estimatedSize;
    }

    /**
     * The list is created on first use, so addUrls and getUrls never see null. A null argument
     * throws.
     */
    void addUrls(List<String> newUrls) {
        if (urls == null) {
            urls = new ArrayList<>();
        }
        urls.addAll(newUrls);
    }

    MPUrlResourceGroupType getType() {
        return type;
    }

    List<String> getUrls()
    {
        if(urls == null)
            urls = new ArrayList<>();
        // Returns the live list, so changes to it change this group.
        return urls;
    }
}
