package com.bradatra.leltekultrasound;

/**
 * Picks the temperature icon for the probe's temperature in °C.
 */
public class TemperatureControl {
    /**
     * 43 °C is the limit for a surface in contact with the patient; the icon warns from 3 °C
     * below it.
     */
    public static final int TEMPERATURE_HOT = 43;
    public static final int TEMPERATURE_WARM = 40;

    public static int temperatureLevel(int temperature) {
        if (temperature >= TEMPERATURE_HOT) {
            return R.drawable.temperature_hot;
        } else if (temperature >= TEMPERATURE_WARM) {
            return R.drawable.temperature_warm;
        }
        return R.drawable.temperature_normal;
    }
}
