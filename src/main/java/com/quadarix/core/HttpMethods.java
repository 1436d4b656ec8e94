/*
 * Maps the numeric request method codes to their names and tells whether a method needs a body;
 * any other number is named UNKNOWN and needs no body.
 */
package com.quadarix.core;

/**
 * The request methods by number: 1 GET, 2 POST, 3 DELETE.
 */
final class HttpMethods {

    /**
     * Only POST must carry a body; DELETE may go with or without one.
     */
    static boolean requiresBody(int method) {
        return method == 2;
    }

    static String getName(int method) {
        switch (method) {
        case 1:
            return "GET";
        case 2:
            return "POST";
        case 3:
            return "DELETE";
        default:
            return "UNKNOWN";
        }
    }

}
