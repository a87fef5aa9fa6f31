/*
 * Sets the activity's requested orientation from a flag in the default shared preferences. A true
 * or missing flag leaves orientation to the system; false forces landscape.
 */
package com.bradatra.leltekultrasound.helper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

public class DeviceSteeringHelper {
    public static void updateScreenOrientation(Activity activity){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean checkPM = preferences.getBoolean("SETTINGS_PORTRAIT_MODE_DEFAULT_ON", true);
        if (checkPM){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
