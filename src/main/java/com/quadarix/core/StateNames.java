/*
 * Maps a numeric state code to its constant name and returns an empty string for unnamed codes.
 */
package com.quadarix.core;

/**
 * Internal class mapping state codes to their names
 */
final class StateNames {
    /**
     * Covers codes -1 to 7: -1 is the synchronization error and 4 is no data synchronized. For
     * example, 7 gives STATE_READY and 8 gives an empty string.
     */
    static String describeState(final int state) {
        String stateName;
        switch (state) {
            case 0:
                stateName = "STATE_NOT_INITIALIZED";
                break;
            case 1:
                stateName = "STATE_INITIALIZING";
                break;
            case 2:
                stateName = "STATE_INITIALIZING_RESOLVING_GATEWAY";
                break;
            case 3:
                stateName = "STATE_INITIALIZING_RESOLVING_GATEWAY_SYNCC";
                break;
            case 5:
                stateName = "STATE_APPUSERROLES_SYNCHRONIZING";
                break;
            case 6:
                stateName = "STATE_DATA_SYNCHRONIZING";
                break;
            case 7:
                stateName = "STATE_READY";
                break;
            case 4:
                stateName = "STATE_NO_DATA_SYNCHRONIZED";
                break;
            case -1:
                stateName = "STATE_DATA_SYNCHRONIZATION_ERROR";
                break;
            default:
                stateName = "";
                break;
        }

        return stateName;
    }
}
