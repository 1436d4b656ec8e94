/*
 * Maps travel mode names onto small integer codes by constant order, so adding or reordering
 * constants changes the codes.
 */
package com.quadarix.core;

/**
 * The travel modes of a route. A mode's vehicle code is its ordinal.
 */
public enum MPTravelMode {
    WALKING,
    BICYCLING,
    DRIVING,
    TRANSIT;

    /**
     * @param travelMode a travel mode name, in any case, such as "WALKING"
     * @return the mode's vehicle code; walking's for a name that is no mode
     */
    static int toVehicle(String travelMode) {
        // A linear scan over the four modes; null matches none and falls through to walking.
        for (MPTravelMode mode : values()) {
            if (mode.name().equalsIgnoreCase(travelMode)) {
                return mode.ordinal();
            }
        }
        return WALKING.ordinal();
    }
}
