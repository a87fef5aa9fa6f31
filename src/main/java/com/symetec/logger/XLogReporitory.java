/*
 * Routes log calls in the repository form (level, throwable, message, args) to XLog. log decides
 * from the message and args whether to print one object, an array, or a text message. The text
 * path formats the message when format arguments are given. Only the five levels from VERBOSE to
 * ERROR produce output, and any other level value is dropped.
 */
package com.symetec.logger;

import android.util.Log;

import com.symetec.us.repositories.LogRepository;
import com.elvishew.xlog.XLog;

public class XLogReporitory implements LogRepository {

    @Override
    public void log(int level, Throwable throwable, String message, Object... args) {

        // The object and array paths are taken only when message is null and args holds exactly
        // one element. Example: log(Log.DEBUG, null, null, list) ends in XLog.d(list). In that
        // case the throwable is ignored. With a null message and two or more args, the args are
        // dropped and an empty message is logged.
        if (message != null || args == null || args.length != 1) {
            if (message != null && args != null && args.length > 0) {
                // Example: log(Log.WARN, e, "x=%d", 5) logs "x=5" with e attached.
                logMessage(level, throwable, String.format(message, args));
            } else {
                // Nothing to format
                logMessage(level, throwable, message);
            }
        } else if (args[0] instanceof Object[]) {
            logArray(level, (Object[]) args[0]);
        } else {
            logObject(level, args[0]);
        }
    }

    private void logObject(int level, Object object) {
        switch (level) {
            case Log.VERBOSE:
                XLog.v(object);
                break;
            case Log.DEBUG:
                XLog.d(object);
                break;
            case Log.INFO:
                XLog.i(object);
                break;
            case Log.WARN:
                XLog.w(object);
                break;
            case Log.ERROR:
                XLog.e(object);
                break;
        }
    }

    private void logArray(int level, Object[] array) {
        switch (level) {
            case Log.VERBOSE:
                XLog.v(array);
                break;
            case Log.DEBUG:
                XLog.d(array);
                break;
            case Log.INFO:
                XLog.i(array);
                break;
            case Log.WARN:
                XLog.w(array);
                break;
            case Log.ERROR:
                XLog.e(array);
                break;
        }
    }

    private void logMessage(int level, Throwable throwable, String message) {
        // A null message becomes an empty string, so XLog always receives text.
        message = message != null ? message : "";
        if (throwable == null) {
            if (level == Log.VERBOSE) {
                XLog.v(message);
            } else if (level == Log.DEBUG) {
                XLog.d(message);
            } else if (level == Log.INFO) {
                XLog.i(message);
            } else if (level == Log.WARN) {
                XLog.w(message);
            } else if (level == Log.ERROR) {
                XLog.e(message);
            }
        } else {
            if (level == Log.VERBOSE) {
                XLog.v(message, throwable);
            } else if (level == Log.DEBUG) {
                XLog.d(message, throwable);
            } else if (level == Log.INFO) {
                XLog.i(message, throwable);
            } else if (level == Log.WARN) {
                XLog.w(message, throwable);
            } else if (level == Log.ERROR) {
                XLog.e(message, throwable);
            }
        }
    }
}
