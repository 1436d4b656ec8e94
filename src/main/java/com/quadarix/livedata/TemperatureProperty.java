/*
 * Immutable value built within the package from a live update. It holds a whole-degree Celsius
 * temperature and formats it for the user's locale.
 */
package com.quadarix.livedata;

import java.util.Locale;

/**
 * The temperature at a location in degrees Celsius, read from a live update's "temperature"
 * property.
 */
public class TemperatureProperty {
    private final int temperature;
    private final LiveUpdate liveUpdate;

    TemperatureProperty(int temperature, LiveUpdate liveUpdate) {
        this.temperature = temperature;
        this.liveUpdate = liveUpdate;
    }

    /**
     * @return the temperature in the unit of the default locale: Fahrenheit where that is the
     * everyday unit (United States, Liberia, Myanmar), else Celsius, e.g. "21°C" or "70°F"
     */
    public String getLocalizedString() {
        String country = Locale.getDefault().getCountry();
        if (country.equals("US") || country.equals("LR") || country.equals("MM")) {
            // The multiplication runs in int before the division by 5.0, so 21 gives 189 / 5.0 +
            // 32 = 69.8, which rounds to 70.
            return Math.round(temperature * 9 / 5.0 + 32) + "°F";
        }
        return temperature + "°C";
    }
}
