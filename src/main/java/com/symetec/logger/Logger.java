/*
 * Static front end to XLog. Every overload forwards its arguments to the XLog method of the same
 * level (v, d, i, w, e). The only extra work is in the overloads that take a Throwable plus format
 * arguments: they build the message with String.format before handing it and the throwable to
 * XLog. Logging only reaches printers once XLog has been set up, which LoggerConfiguration.initLog
 * does.
 */
package com.symetec.logger;

import com.elvishew.xlog.XLog;

public final class Logger {

    public static void v(Object object) {
        XLog.v(object);
    }

    /**
     * Java picks this overload over v(Object) when the argument is typed as an array, so the whole
     * array reaches XLog's array formatting instead of being treated as one object.
     */
    public static void v(Object[] array) {
        XLog.v(array);
    }

    /**
     * A single String argument binds to v(String) rather than to this varargs form, because Java
     * prefers the non-varargs overload. Formatting is left to XLog.
     */
    public static void v(String format, Object... args) {
        XLog.v(format, args);
    }

    public static void v(String msg) {
        XLog.v(msg);
    }

    public static void v(Throwable throwable, String msg) {
        XLog.v(msg, throwable);
    }

    /**
     * The message is formatted here because XLog's (String, Throwable) form takes no format
     * arguments. For example, v(e, "id=%d", 7) logs "id=7" together with e.
     */
    public static void v(Throwable throwable, String msg, Object... args) {
        XLog.v(String.format(msg, args), throwable);
    }

    public static void d(Object object) {
        XLog.d(object);
    }

    public static void d(Object[] array) {
        XLog.d(array);
    }

    public static void d(String format, Object... args) {
        XLog.d(format, args);
    }

    public static void d(String msg) {
        XLog.d(msg);
    }

    public static void d(Throwable throwable, String msg) {
        XLog.d(msg, throwable);
    }

    public static void d(Throwable throwable, String msg, Object... args) {
        XLog.d(String.format(msg, args), throwable);
    }

    public static void i(Object object) {
        XLog.i(object);
    }

    public static void i(Object[] array) {
        XLog.i(array);
    }

    public static void i(String format, Object... args) {
        XLog.i(format, args);
    }

    public static void i(String msg) {
        XLog.i(msg);
    }

    public static void i(Throwable throwable, String msg) {
        XLog.i(msg, throwable);
    }

    public static void i(Throwable throwable, String msg, Object... args) {
        XLog.i(String.format(msg, args), throwable);
    }

    public static void w(Object object) {
        XLog.w(object);
    }

    public static void w(Object[] array) {
        XLog.w(array);
    }

    public static void w(String format, Object... args) {
        XLog.w(format, args);
    }

    public static void w(String msg) {
        XLog.w(msg);
    }

    public static void w(Throwable throwable, String msg) {
        XLog.w(msg, throwable);
    }

    public static void w(Throwable throwable, String msg, Object... args) {
        XLog.w(String.format(msg, args), throwable);
    }

    public static void e(Object object) {
        XLog.e(object);
    }

    public static void e(Object[] array) {
        XLog.e(array);
    }

    public static void e(String format, Object... args) {
        XLog.e(format, args);
    }

    public static void e(String msg) {
        XLog.e(msg);
    }

    public static void e(Throwable throwable, String msg) {
        XLog.e(msg, throwable);
    }

    public static void e(Throwable throwable, String msg, Object... args) {
        XLog.e(String.format(msg, args), throwable);
    }
}
