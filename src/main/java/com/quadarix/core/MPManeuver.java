/*
 * Names a clockwise change of bearing as one of nine turn names, using 45-degree sectors around
 * the eight directions.
 */
package com.quadarix.core;

/**
 * Names a turn as a Google Directions maneuver ("straight", "turn-left", "uturn-right", ...).
 */
public final class MPManeuver {

    private MPManeuver() {
    }

    /**
     * @param turn the change of bearing in degrees clockwise, 0 to 360
     * @return the maneuver's name; each covers 45 degrees, the u-turns half of that each
     */
    static String getManeuver(float turn) {
        // Straight spans 337.5 to 22.5 across zero, and the 157.5–202.5 sector is split at 180
        // into a right and a left u-turn. For example, 90 gives turn-right, 190 uturn-left and 350
        // straight; values below 0 or above 360 also fall to straight.
        if (turn < 22.5f || turn >= 337.5f) {
            return "straight";
        } else if (turn < 67.5f) {
            return "turn-slight-right";
        } else if (turn < 112.5f) {
            return "turn-right";
        } else if (turn < 157.5f) {
            return "turn-sharp-right";
        } else if (turn < 180f) {
            return "uturn-right";
        } else if (turn < 202.5f) {
            return "uturn-left";
        } else if (turn < 247.5f) {
            return "turn-sharp-left";
        } else if (turn < 292.5f) {
            return "turn-left";
        }
        return "turn-slight-left";
    }
}
