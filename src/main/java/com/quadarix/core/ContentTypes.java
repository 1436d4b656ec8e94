/*
 * Maps a body type code to its MIME type; only 1, JSON, maps.
 */
package com.quadarix.core;

public final class ContentTypes {

    public static String getContentType(int bodyType) {
        switch (bodyType) {
        case 1:
            return "application/json";

        default:
            throw null;

        }
    }

}
