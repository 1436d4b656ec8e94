package com.quadarix.core;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Collection;
import java.util.Locale;

final class FormatUtils {

    static int lastDataId;

    /**
     * A null collection counts as empty, the same as one with no elements.
     */
    public static boolean isEmpty(Collection<? > collection ) { return collection == null || collection.isEmpty(); }

    /**
     * Formats the current value of {@link System#nanoTime()} as a 24 digit hex string.
     * @return The generated string.
     */
    static String generateHexId() {
        // A long has at most 16 hex digits, so the zero padding always leaves at least eight
        // leading zeros.
        String timeStamp = String.format( "%024X", System.nanoTime() );
        return timeStamp;
    }

    /**
     * Returns a string representation of a coordinate (i.e. longitude or latitude) with
     * 8 digits of precision.
     * @param coordinate The latitude or longitude to format.
     * @return The string representation of the coordinate.
     */
    public static String formatCoordinate( double coordinate) {
        // Locale.ROOT keeps the decimal separator a '.', which the comma-joined formats below rely
        // on. For example, 55.6761 becomes "55.67610000".
        return String.format(Locale.ROOT, "%.8f", coordinate );
    }



    /**
     * Formats a latitude and longitude in the common comma-separated latitude,longitude format.
     *
     * @param latitude The latitude
     * @param longitude The longitude
     * @return The formatted string
     */
    public static String formatLatLng( double latitude,  double longitude) {
        StringBuilder b = new StringBuilder();
        b.append(formatCoordinate( latitude));
        b.append(',');
        b.append(formatCoordinate( longitude));
        return b.toString();
    }

    /**
     * Formats a latitude, longitude and floor in the comma-separated latitude,longitude,floor format.
     *
     * @param latitude The latitude
     * @param longitude The longitude
     * @param floor The floor
     * @return The formatted string
     */
     public static String formatLatLngFloor( double latitude,  double longitude,  int floor) {
        StringBuilder b = new StringBuilder();
        b.append(formatCoordinate( latitude));
        b.append(',');
        b.append(formatCoordinate( longitude));
        b.append(',');
        b.append(floor );
        return b.toString();
    }

    /**
     * Size buckets are ordered, so comparing with >= LARGE also accepts XLARGE. An undefined size
     * reads as 0 and is rejected.
     */
    static boolean isLargeScreen( Context ctx ) {
        int screenSize = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static String toHexColor( int color ) {
        // The mask drops the alpha byte, so 0x80336699 gives "#336699".
        return String.format("#%06X", (0xFFFFFF & color));
    }
}
