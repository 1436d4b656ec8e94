/*
 * Orders cache scopes from narrowest to widest and decides, for each resource group type, whether
 * downloads of that type fall inside a scope.
 */
package com.quadarix.core;

/**
 * How much of a data set is kept on the device, from the narrowest to the widest: BASIC keeps the
 * data and the solution's images, DETAILED also the external images, FULL also the map tiles.
 */
public enum MPDataSetCacheScope {
    BASIC,
    DETAILED,
    FULL;

    /**
     * @return Whether the resource groups of the given type belong to this scope.
     */
    public boolean typeIsIncluded(MPUrlResourceGroupType type) {
        // Only external images and tiles depend on the scope; every other group type is in all
        // three, so TYPE_TILES under DETAILED gives false.
        switch (type) {
            case TYPE_EXT_IMAGES:
                return this != BASIC;
            case TYPE_TILES:
                return this == FULL;
            default:
                return true;
        }
    }
}
