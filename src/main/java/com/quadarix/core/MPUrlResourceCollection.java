/*
 * Gson target for a data set's resource manifest, holding its resource groups by type and the
 * summed size estimate. Lookups return the group object itself, so changes to a group's URL list
 * show through this collection.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class MPUrlResourceCollection {

    @SerializedName("Name")
    private String name;

    @SerializedName("resources")
    private List<MPUrlResourceGroup> resources;

    /**
     * Stays 0 when the manifest has no "totalEstimatedSize".
     */
    @SerializedName("totalEstimatedSize")
    private long totalEstimatedSize;

    final List<MPUrlResourceGroup> getResources() {
        return resources;
    }

    /**
     * Matches on enum identity and returns the first matching group, or null if none matches.
     * Throws if resources was never set, for example when it is absent from the JSON.
     */
    final MPUrlResourceGroup findResourceGroup(MPUrlResourceGroupType mpUrlResourceGroupType) {
        for (MPUrlResourceGroup resourceGroup : resources) {
            if (resourceGroup.getType() == mpUrlResourceGroupType) {
                return resourceGroup;
            }
        }
        return null;
    }

    final long getTotalEstimatedSize() {
        return totalEstimatedSize;
    }


}
