/*
 * Tests an MQTT-style topic filter against a concrete topic. '+' matches exactly one non-empty
 * level, and '#' matches everything that remains.
 */
package com.quadarix.livedata;

/**
 * Matches wildcard topics with valid topics
 */
final class TopicMatcher {

    public static boolean matches(LiveTopicCriteria wildcardTopic, LiveTopic validTopic) {
        String wildcardString = wildcardTopic.topicString();
        String validString = validTopic.topicString();

        int validLen = validString.length();
        int wildcardLen = wildcardString.length();

        if (wildcardString.equals(validString)) {
            return true;
        }

        int z = 0;
        int w = 0;

        // w walks the filter and z walks the topic. For example, with "a/+/c" against "a/bb/c",
        // the '+' moves z over both b's, and the loop ends with z=6 and w=5, a match.
        while ((w < wildcardLen) && (z < validLen)) {
            if (wildcardString.charAt(w) == '#') {
                // Jumps to the last topic character, so the shared step below leaves z at the end
                // of the topic.
                z = validLen - 1;
            }

            boolean validIsSlash = (validString.charAt(z) == '/');
            boolean wIsSlash = (wildcardString.charAt(w) == '/');
            boolean wIsSingle = (wildcardString.charAt(w) == '+');
            boolean wIsMulti = (wildcardString.charAt(w) == '#');

            // A '/' in the topic can be matched only by a '/' in the filter, so '+' never matches
            // an empty level such as the one in "a//c".
            if (validIsSlash && !wIsSlash) {
                break;
            }

            if (!wIsSingle && !wIsMulti) {
                if (validString.charAt(z) != wildcardString.charAt(w)) {
                    break;
                }
            }

            if (wildcardString.charAt(w) == '+') {
                while (((z + 1) < validLen) && (validString.charAt(z + 1) != '/')) {
                    z += 1;
                }
            }

            z += 1;
            w += 1;
        }

        // A full match needs both strings consumed. Leftover topic, or leftover filter other than
        // "/#", fails.
        if ((z == validLen) && (w == wildcardLen)) {
            return true;
        }

        // A trailing "/#" also matches its parent topic, for example "a/+/#" matches "a/b": the
        // whole topic matched the levels before it.
        if ((z == validLen) && (w == wildcardLen - 2) && wildcardString.startsWith("/#", w)) {
            return true;
        }

        return false;
    }
}
