package com.bradatra.leltekultrasound;

/**
 * Picks the battery icon for the probe's battery reading.
 */
public class BatteryControl {

    /**
     * A reading above 100 means the probe is charging; the charge is then the reading less 100
     * (so 200 is a full battery on the charger).
     *
     * @return the icon drawable: 0, 25, 50, 75 or 100 %, nearest to the charge
     */
    public static int batteryLevel(int level) {
        boolean charging = level > 100;
        int percent = charging ? level - 100 : level;
        percent = Math.max(0, Math.min(100, percent));

        if (percent < 13) {
            return charging ? R.drawable.icon_battery_0_charging : R.drawable.icon_battery_0;
        } else if (percent < 38) {
            return charging ? R.drawable.icon_battery_25_charging : R.drawable.icon_battery_25;
        } else if (percent < 63) {
            return charging ? R.drawable.icon_battery_50_charging : R.drawable.icon_battery_50;
        } else if (percent < 88) {
            return charging ? R.drawable.icon_battery_75_charging : R.drawable.icon_battery_75;
        }
        return charging ? R.drawable.icon_battery_100_charging : R.drawable.icon_battery_100;
    }
}
