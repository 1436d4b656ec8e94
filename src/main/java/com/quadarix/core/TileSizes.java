/*
 * Maps size codes 1, 2 and 3 to 256, 512 and 1024, each doubling the last.
 */
package com.quadarix.core;

public final class TileSizes
{
    public static int getTileSize(final int sizeType)
    {
        switch (sizeType)
        {
            case 1:
                return 256;
            case 2:
                return 512;
            case 3:
                return 1024;
            default:
                // Any other code, 0 included, raises a NullPointerException, since Java throws
                // that for throw null.
                throw null;
        }
    }
}
