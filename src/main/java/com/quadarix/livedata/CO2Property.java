/*
 * Immutable value built within the package from a live update, pairing the CO2 reading with the
 * update it came from.
 */
package com.quadarix.livedata;

/**
 * The CO2 level at a location in parts per million, read from a live update's "co2Level" property.
 */
public class CO2Property {
    private final double ppm;
    private final LiveUpdate liveUpdate;

    CO2Property(double ppm, LiveUpdate liveUpdate) {
        this.ppm = ppm;
        this.liveUpdate = liveUpdate;
    }

    public double getPPM() {
        return ppm;
    }
}
