package com.bradatra.log;

import com.elvishew.xlog.XLog;

/**
 * <p>
 * Common utilities methods and shortcuts for XLog.
 */
public final class Logger {

    /**
     * Log a message of [VERBOSE] level.
     *
     * @param msg the message to log.
     */
    public static void v(Object msg) {
        // Static shortcuts that forward straight to XLog, which must be initialised first, as
        // LoggerConfiguration.initLog does.
        XLog.v(msg);
    }

    /**
     * @param array the array to log.
     */
    public static void v(Object[] array) {
        // For an array argument, Java picks this overload over v(Object), so XLog renders the
        // elements.
        XLog.v(array);
    }

    /**
     * Log a formatted message of [VERBOSE] level.
     *
     * @param format the format of the message.
     * @param args   the arguments of the format.
     */
    public static void v(String format, Object... args) {
        // format and args go to XLog unformatted. XLog does the formatting.
        XLog.v(format, args);
    }

    /**
     * Log a message of [VERBOSE] level.
     *
     * @param msg the message to log.
     */
    public static void v(String msg) {
        // A lone String binds here rather than to v(Object) or the varargs form.
        XLog.v(msg);
    }

    /**
     * Throwable-first overloads hand XLog the message first, then the throwable.
     */
    public static void v(Throwable tr, String msg) {
        XLog.v(msg, tr);
    }

    public static void v(Throwable tr, String msg, Object... args) {
        // This is formatted here with String.format, so '%' in msg is always treated as a format
        // spec. For example, ("took %d ms", 5) gives "took 5 ms", and a bad spec throws at the
        // call site.
        XLog.v(String.format(msg, args), tr);
    }


    /**
     * Log a message of [DEBUG] level.
     *
     * @param msg the message to log.
     */
    public static void d(Object msg) {
        // The d, i, w and e groups below repeat the v pattern at their own level.
        XLog.d(msg);
    }

    /**
     * @param array the array to log.
     */
    public static void d(Object[] array) {
        XLog.d(array);
    }

    /**
     * Log a formatted message of [DEBUG] level.
     *
     * @param format the format of the message.
     * @param args   the arguments of the format.
     */
    public static void d(String format, Object... args) {
        XLog.d(format, args);
    }

    /**
     * Log a message of [DEBUG] level.
     *
     * @param msg the message to log.
     */
    public static void d(String msg) {
        XLog.d(msg);
    }

    public static void d(Throwable tr, String msg) {
        XLog.d(msg,tr);
    }

    public static void d(Throwable tr, String msg, Object... args) {
        XLog.d(String.format(msg, args), tr);
    }

    /**
     * Log a message of [INFO] level.
     *
     * @param msg the message to log.
     */
    public static void i(Object msg) {
        XLog.i(msg);
    }

    /**
     * @param array the array to log.
     */
    public static void i(Object[] array) {
        XLog.i(array);
    }

    /**
     * Log a formatted message of [INFO] level.
     *
     * @param format the format of the message.
     * @param args   the arguments of the format.
     */
    public static void i(String format, Object... args) {
        XLog.i(format, args);
    }

    /**
     * Log a message of [INFO] level.
     *
     * @param msg the message to log.
     */
    public static void i(String msg) {
        XLog.i(msg);
    }

    public static void i(Throwable tr, String msg) {
        XLog.i(msg,tr);
    }

    public static void i(Throwable tr, String msg, Object... args) {
        XLog.i(String.format(msg, args), tr);
    }

    /**
     * Log a message of [WARN] level.
     *
     * @param msg the message to log.
     */
    public static void w(Object msg) {
        XLog.w(msg);
    }

    /**
     * @param array the array to log.
     */
    public static void w(Object[] array) {
        XLog.w(array);
    }

    /**
     * Log a formatted message of [WARN] level.
     *
     * @param format the format of the message.
     * @param args   the arguments of the format.
     */
    public static void w(String format, Object... args) {
        XLog.w(format, args);
    }

    /**
     * Log a message of [WARN] level.
     *
     * @param msg the message to log.
     */
    public static void w(String msg) {
        XLog.w(msg);
    }

    public static void w(Throwable tr, String msg) {
        XLog.w(msg,tr);
    }

    public static void w(Throwable tr, String msg, Object... args) {
        XLog.w(String.format(msg, args), tr);
    }

    /**
     * Log a message of [ERROR] level.
     *
     * @param msg the message to log.
     */
    public static void e(Object msg) {
        XLog.e(msg);
    }

    /**
     * @param array the array to log.
     */
    public static void e(Object[] array) {
        XLog.e(array);
    }

    /**
     * Log a formatted message of [ERROR] level.
     *
     * @param format the format of the message.
     * @param args   the arguments of the format.
     */
    public static void e(String format, Object... args) {
        XLog.e(format, args);
    }

    /**
     * Log a message of [ERROR] level.
     *
     * @param msg the message to log.
     */
    public static void e(String msg) {
        XLog.e(msg);
    }

    public static void e(Throwable tr, String msg) {
        XLog.e(msg,tr);
    }

    public static void e(Throwable tr, String msg, Object... args) {
        XLog.e(String.format(msg, args), tr);
    }



}
