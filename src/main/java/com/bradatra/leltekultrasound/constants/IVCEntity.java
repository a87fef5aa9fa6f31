/*
 * Holds five mutable static doubles, each starting at 0 and shared process-wide.
 */
package com.bradatra.leltekultrasound.constants;

public class IVCEntity {

    public static double Dmax = 0;
    public static double Dmin = 0;
    public static double CI  = 0;
    public static double DI = 0;
    public static double IVCV = 0;
}
