/*
 * Logging sink contract: numeric level, optional throwable, message, format arguments.
 */
package com.symetec.us.repositories;

public interface LogRepository {

    void log(int asLevel, Throwable ae, String message, Object... args);

}
