/*
 * Holds two mutable static integer settings shared across the process.
 */
package app.ads.util;

public class MediaConfig {

    public static int defaultSkipDuration = 20;

    public static int skipOffsetSeconds = 6;


}
