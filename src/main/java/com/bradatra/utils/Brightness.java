package com.bradatra.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Screen brightness of one window.
 */
public class Brightness {

    /**
     * Sets the activity's window to full brightness. It holds only while that window is shown;
     * the system setting is left unchanged.
     */
    public static void setLelBrightnessMax(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        activity.getWindow().setAttributes(lp);
    }
}
