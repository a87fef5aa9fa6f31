/*
 * Declares one shared constant, US_INVALID_ARG, set to -1.
 */
package com.symetec.us.constants;

public interface UsConstants {

   public static final int US_INVALID_ARG = -1;
}
