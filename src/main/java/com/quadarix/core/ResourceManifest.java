package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

final class ResourceManifest {

    @SerializedName("Name")
    private String name;

    @SerializedName("resources")
    private List<UrlResourceGroup> resources;

    @SerializedName("totalEstimatedSize")
    private long totalEstimatedSize;

    final List<UrlResourceGroup> getResources() {
        return resources;
    }

    /**
     * Matches on enum identity and returns the first matching group, or null if none matches.
     * Throws if resources was never set, for example when it is absent from the JSON.
     */
    final UrlResourceGroup findResourceGroup(MPUrlResourceGroupType mpUrlResourceGroupType) {
        for (UrlResourceGroup resourceGroup : resources) {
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
