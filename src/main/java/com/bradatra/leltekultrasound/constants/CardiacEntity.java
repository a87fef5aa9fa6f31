/*
 * Holds twelve mutable static doubles, each starting at 0, so every reader in the process sees
 * whatever value any code last wrote.
 */
package com.bradatra.leltekultrasound.constants;

public class CardiacEntity {


    public static double ESLength = 0;
    public static double ESArea = 0;
    public static double ESVolume = 0;
    public static double EDLength = 0;
    public static double EDArea = 0;
    public static double EDVolume = 0;
    public static double EF = 0;
    public static double CO = 0;
    public static double SV = 0;
    public static double BSA = 0;
    public static double SI = 0;
    public static double CI  = 0;
}
