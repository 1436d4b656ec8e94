/*
 * Appends two strings to a caller's builder and returns its whole contents.
 */
package com.quadarix.core;

public final class StringAppender {

    public static String append(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

}
