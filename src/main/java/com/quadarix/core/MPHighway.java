package com.quadarix.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Walking speeds along the way types of a route graph's "highway" property.
 */
public final class MPHighway {

    /**
     * Metres per second on plain ways, 1 / 0.71428573 as the route steps reckon durations.
     */
    private static final double WALKING_SPEED = 1.4;

    private static final Map<String, Double> SPEEDS = new HashMap<>();

    static {
        SPEEDS.put("steps", 0.7);
        SPEEDS.put("ladder", 0.3);
        SPEEDS.put("escalator", 1.0);
        SPEEDS.put("travelator", 2.0);
        SPEEDS.put("elevator", 1.0);
        SPEEDS.put("wheelchairlift", 0.5);
        SPEEDS.put("ramp", 1.2);
        SPEEDS.put("wheelchairramp", 1.2);
    }

    private MPHighway() {
    }

    /**
     * @param highway the way type, such as "footway" or "steps"
     * @return the speed along it in metres per second; the walking speed for other way types
     */
    static double toSpeed(String highway) {
        final Double speed = SPEEDS.get(highway);
        return speed != null ? speed : WALKING_SPEED;
    }
}
