package com.bradatra.utils;

/**
 * The app's logcat front: the same static d/e/i/v/w(tag, msg) calls as android.util.Log, handed
 * on to it unchanged. The file log (XLog, through com.bradatra.log.Logger) is set up only on the
 * Flutter start path, so these calls do not depend on it.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
