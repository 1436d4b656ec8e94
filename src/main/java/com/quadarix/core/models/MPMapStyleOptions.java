/*
 * Wraps a style JSON string unchanged; nothing here parses or checks it, and null is accepted.
 */
package com.quadarix.core.models;

/**
 * A style for the base map, as the map provider's style JSON.
 */
public class MPMapStyleOptions {

    private final String json;

    public MPMapStyleOptions(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
