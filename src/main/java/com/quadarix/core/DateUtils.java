/*
 * Parses date text by trying four fixed UK-locale patterns, and formats dates as ISO 8601 or
 * RFC-style text. The methods share the same SimpleDateFormat instances and reset each one's time
 * zone before use. A setting left on an instance, such as a time zone or leniency, carries over to
 * the next call that uses it.
 */
package com.quadarix.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Utility to parse and format dates in a consistent way
 */

final class DateUtils {

    private static final String RFC = "RFC";
    private static final String ISO8601 = "ISO8601";
    private static final String UTC = "UTC";
    private static final String YMD = "YMD";
    /**
     * Insertion order is the order parseDate tries the patterns, and the first one that parses
     * wins. SimpleDateFormat is not thread-safe, so the methods using these are synchronized.
     */
    private static final LinkedHashMap<String, SimpleDateFormat> formats = new LinkedHashMap<>(4);

    static {
        // Numeric offset, e.g. "Sun, 20 Dec 2015 10:00:00 +0000".
        formats.put(RFC, new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.UK));

        formats.put(ISO8601, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.UK));

        // Differs from RFC by its milliseconds and by a zone name (z) in place of a numeric
        // offset.
        formats.put(UTC, new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss.SSS z", Locale.UK));

        // 2015-12-20
        formats.put(YMD, new SimpleDateFormat("yyyy-MM-dd", Locale.UK));
    }

    private static SimpleDateFormat cachedFormat = null;

    static synchronized Date parseDate(final String date) {
        // Returns null for null input, and also when no pattern parses.
        if (date == null) {
            return null;
        }
        Date updated = null;
        final Set<String> formatKeys = formats.keySet();
        for (String key : formatKeys) {
            try {
                final DateFormat format = formats.get(key);
                // GMT only matters for text without its own zone, here the YMD pattern, so
                // "2015-12-20" becomes midnight GMT.
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                // parse may stop before the end of the text; the catch also takes the runtime
                // exceptions malformed input can raise, so the loop moves on to the next pattern.
                updated = format.parse(date);
                break;
            } catch (NumberFormatException | ParseException | ArrayIndexOutOfBoundsException ignored) { }
        }
        return updated;
    }

    static synchronized String formatIso8601(final Date date) {
        final DateFormat format = formats.get(ISO8601);
        if (format != null) {
            // Non-lenient mode stays on this shared instance, so it also affects later ISO parsing
            // in parseDate.
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // XXX writes a zero offset as Z, e.g. 2015-12-20T10:00:00.000Z.
            return format.format(date);
        }
        return null;
    }

    static synchronized String formatRfc(final long millis) {
        cachedFormat = formats.get(RFC);
        // With the zone set to UTC, the Z field always prints +0000.
        cachedFormat.setTimeZone(TimeZone.getTimeZone(UTC));
        return cachedFormat.format(new Date(millis));
    }

    static synchronized String currentTimestamp() {
        final long now = System.currentTimeMillis();
        final Date date = new Date(now);
        cachedFormat = formats.get(ISO8601);
        cachedFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // DateFormat.format(Object) accepts the Long millis value as a Number.
        return cachedFormat.format(date.getTime());
    }
}
