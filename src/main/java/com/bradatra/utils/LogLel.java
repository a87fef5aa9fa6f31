package com.bradatra.utils;

/**
 * Debug switches for a release build.
 */
public class LogLel {
    /**
     * Turned on at start when LT702D.txt is found in Downloads (DeviceConnActivity). It makes the
     * probe library print its debug log after a connect, and points the update check at the test
     * file.
     */
    public static boolean debug_in_release_vresion = false;
}
