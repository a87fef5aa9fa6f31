/*
 * Implements the logging contract with a body that discards every call.
 */
package com.symetec.us.repositories;

public class SimpleLogRepositoryImpl implements LogRepository {

    @Override
    public void log(int asLevel, Throwable ae, String message, Object... args) {

    }

}
