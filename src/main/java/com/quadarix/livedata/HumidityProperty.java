/*
 * Immutable value built within the package from a live update. It holds the relative humidity and
 * formats it for display.
 */
package com.quadarix.livedata;

import java.util.Locale;

/**
 * The relative humidity at a location in percent, read from a live update's "relativeHumidity"
 * property.
 */
public class HumidityProperty {
    private final double relativeHumidity;
    private final LiveUpdate liveUpdate;

    HumidityProperty(double relativeHumidity, LiveUpdate liveUpdate) {
        this.relativeHumidity = relativeHumidity;
        this.liveUpdate = liveUpdate;
    }

    /**
     * @return the relative humidity rounded to whole percent, e.g. "45%"
     */
    public String getRelativeHumidityString() {
        // %.0f rounds to a whole number and %% prints a percent sign, so 45.6 becomes "46%". The
        // digits follow the default locale.
        return String.format(Locale.getDefault(), "%.0f%%", relativeHumidity);
    }
}
