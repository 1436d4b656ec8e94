/*
 * Gson-mapped holder for the per-provider positioning configs; each getter returns null when its
 * JSON key is absent.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

final class PositioningConfig {
    @SerializedName("ciscodna")
    private MPCiscoDNAConfig ciscoDna;

    @SerializedName("indooratlas3")
    private MPIndoorAtlasConfig indoorAtlas;

    PositioningConfig() {}

    MPCiscoDNAConfig getCiscoDnaConfig() {
        return ciscoDna;
    }

    MPIndoorAtlasConfig getIndoorAtlasConfig() {
        return indoorAtlas;
    }
}
