package com.quadarix.core;

import serialization.JsonField;

/**
 * Getters return the deserialized provider blocks as stored, with no defaults applied.
 */
final class PositioningConfig {
    @JsonField("ciscodna")
    private MPCiscoDNAConfig ciscoDna;

    @JsonField("indooratlas3")
    private MPIndoorAtlasConfig indoorAtlas;

    PositioningConfig() {}

    MPCiscoDNAConfig getCiscoDnaConfig() {
        return ciscoDna;
    }

    MPIndoorAtlasConfig getIndoorAtlasConfig() {
        return indoorAtlas;
    }
}
