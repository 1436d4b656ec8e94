/*
 * Converts one-based numbers to zero-based ones.
 */
package com.quadarix.core;

public final class IndexUtils {
    /* Zero is not a valid value and throws. */
    public static int toZeroBased(int value) {
        if (value == 0) {
            // Throwing null raises a NullPointerException; otherwise 1 maps to 0.
            throw null;
        }
        // For example, 1 gives 0 and 6 gives 5; negative values pass through, so -2 gives -3.
        return value - 1;
    }
    public static final int[] floorNumbers = {1, 2, 3, 4, 5, 6};
}
