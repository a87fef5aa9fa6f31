/*
 * Turns a throwable into the full text printStackTrace would print, causes included, or an empty
 * string for null.
 */
package com.symetec.us.helpers;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StringHelpers {

    public static String getExceptionString(Throwable ex){
        if (ex == null) {
            return "";
        }

        ex.getStackTrace();
        StringWriter sw = new StringWriter();
        PrintWriter  pw = new PrintWriter(sw);
        ex.printStackTrace(pw);

        return sw.toString();
    }
}
