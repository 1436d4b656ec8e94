// Stand-in for the Flutter embedding (the host, not served): one method call on a channel, with
// its arguments as the standard codec gives them (null, String, Boolean, Double, Integer, List, Map).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The value of a key of a map argument; null when the arguments are no map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        // Flutter throws ClassCastException here for non-null arguments that are neither Map nor
        // JSONObject; this stub returns null.
        return null;
    }
}
