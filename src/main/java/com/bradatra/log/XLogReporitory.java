/*
 * Adapts the LogRepository interface to XLog, mapping Android Log level constants to XLog's
 * v/d/i/w/e calls. log picks one of three paths from the message and arguments. A lone argument
 * with no message is logged as an object or array, a message with arguments is formatted first,
 * and anything else is logged as plain text with the throwable attached when present. ASSERT and
 * unknown levels log nothing.
 */
package com.bradatra.log;

import android.util.Log;

import com.symetec.us.repositories.LogRepository;
import com.elvishew.xlog.XLog;

public class XLogReporitory implements LogRepository {

    @Override
    public void log(int level, Throwable t, String msg, Object... args) {
        // Only with a null message and exactly one argument is that argument logged directly; the
        // throwable is not passed on in this branch.
        if ((null == msg) && (null != args)
                && (1 == args.length)) {
            final Object arg = args[0];
            // An array given as the single argument goes to XLog's array overload so its elements
            // are printed.
            if (arg instanceof Object[]) {
                this.logArray(level, (Object[]) arg);
            } else {
                this.logObject(level,arg);
            }
        } else if ((null != msg) && args != null
                && args.length > 0) {
            // Example: msg "rate %d" with args {8000} logs "rate 8000".
            this.logMessage(level, t, String.format(msg, args));
        } else {
            this.logMessage(level, t, msg);
        }
    }

    private void logObject(int level,Object object){
        switch (level){
            case Log.WARN:
                XLog.w(object);
                break;
            case Log.ASSERT:
                break;
            case Log.DEBUG:
                XLog.d(object);
                break;
            case Log.ERROR:
                XLog.e(object);
                break;
            case Log.INFO:
                XLog.i(object);
                break;
            // VERBOSE has no break, but it falls only into the empty default, so nothing else is
            // logged.
            case Log.VERBOSE:
                XLog.v(object);
            default:break;
        }
    }

    private void logArray(int level, Object[]arr){
        switch (level){
            case Log.WARN:
                XLog.w(arr);
                break;
            case Log.ASSERT:
                break;
            case Log.DEBUG:
                XLog.d(arr);
                break;
            case Log.ERROR:
                XLog.e(arr);
                break;
            case Log.INFO:
                XLog.i(arr);
                break;
            case Log.VERBOSE:
                XLog.v(arr);
            default:break;
        }
    }

    private void logMessage(int level, Throwable t, String message) {
        String msg;
        // A null message becomes an empty string so XLog always receives text.
        if (null == message) {
            msg = "";
        } else {
            msg = message;
        }
        if (t == null) {
            if (level == Log.VERBOSE) {
                XLog.v(msg);
            } else if (level == Log.DEBUG) {
                XLog.d(msg);
            } else if (level == Log.INFO) {
                XLog.i(msg);
            } else if (level == Log.WARN) {
                XLog.w(msg);
            } else if (level == Log.ERROR) {
                XLog.e(msg);
            }
        } else {
            if (level == Log.VERBOSE) {
                XLog.v(msg, t);
            } else if (level == Log.DEBUG) {
                XLog.d(msg, t);
            } else if (level == Log.INFO) {
                XLog.i(msg, t);
            } else if (level == Log.WARN) {
                XLog.w(msg, t);
            } else if (level == Log.ERROR) {
                XLog.e(msg, t);
            }
        }
    }

}
