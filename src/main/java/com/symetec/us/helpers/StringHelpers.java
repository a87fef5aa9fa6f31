package com.symetec.us.helpers;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StringHelpers {

    /**
     * A null throwable yields an empty string rather than throwing.
     */
    public static String getExceptionString(Throwable ex){
        if (ex == null) {
            return "";
        }

        ex.getStackTrace();
        StringWriter sw = new StringWriter();
        PrintWriter  pw = new PrintWriter(sw);
        ex.printStackTrace(pw);

        Throwable cause = ex.getCause();
        if (cause != null) {
            appendCauseInfo(pw, cause, 1);
        }

        return sw.toString();
    }

    /**
     * Indents two spaces per level, e.g. level 2 gives four spaces before "Caused by: ".
     */
    private static void appendCauseInfo(PrintWriter pw, Throwable cause, int level) {
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < level; i++) {
            prefix.append("  ");
        }
        pw.print("\n" + prefix + "Caused by: ");

        cause.printStackTrace(pw);

        // Recursively handle nested causes
        Throwable nestedCause = cause.getCause();
        // Stops when a cause reports itself as its own cause, which ends the recursion.
        if (nestedCause != null && nestedCause != cause) {
            appendCauseInfo(pw, nestedCause, level + 1);
        }
    }
}
