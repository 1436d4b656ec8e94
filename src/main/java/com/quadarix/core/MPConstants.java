/*
 * Shared regular expressions for numbers, image URLs, label placeholders and floor-changing
 * highway types, plus the z-index ranges that keep map layers in order.
 */
package com.quadarix.core;

import android.util.Range;

import java.util.regex.Pattern;

public final class MPConstants {

    /**
     * A plain number, such as a rotation angle: "90" or "-12.5".
     */
    public static final Pattern PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * URLs served by the image service, which takes height, width and fitMode parameters.
     */
    public static final Pattern IMAGE_ENDPOINT = Pattern.compile("https://assets\\.example/.+");

    /**
     * The placeholders a display rule label may hold: "{{name}}" and "{{externalId}}".
     */
    public static final Pattern LABEL_NAME_PATTERN = Pattern.compile("\\{\\{name\\}\\}");
    public static final Pattern LABEL_EXTERNAL_ID_PATTERN = Pattern.compile("\\{\\{externalId\\}\\}");

    /**
     * Highway types that lead between floors. A u-turn between two of them, such as on a stair
     * landing, is not a turn worth a step of its own.
     */
    public static final Pattern HIGHWAY_TYPE_PATTERN = Pattern.compile("(?i)steps|ladder|escalator|elevator|wheelchairlift|wheelchairramp");

    /**
     * Z-index ranges, lowest first: tiles, then polygons, then 2D models, then markers. Tiles sit
     * at the middle of their range plus the floor index; the others are placed from lower up to
     * twice lower, so no range reaches into the next.
     */
    public static final Range<Integer> ZINDEX_RANGE_FOR_QUADARIX_TILE_LAYERS = new Range<>(0, 1000);
    /**
     * For example, a tile layer on floor 2 sits at 500 + 2 = 502, and polygons start at 1000.
     */
    public static final Range<Integer> ZINDEX_RANGE_FOR_POLYGON_OVERLAYS = new Range<>(1000, 2000);
    public static final Range<Integer> ZINDEX_RANGE_FOR_2D_MODELS = new Range<>(2000, 4000);
    /**
     * Each upper bound is twice its lower bound, and each range starts where the last one ended:
     * at 1000, 2000 and 4000.
     */
    public static final Range<Integer> ZINDEX_RANGE_FOR_LOCATION_MARKERS = new Range<>(4000, 8000);

}
