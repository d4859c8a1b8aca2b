/*
 * Formats a whole number of seconds as an offset key, the form that break offsets are compared in.
 */
package app.ads.util;

import java.util.Locale;

public class TimeFormatter {

    /**
     * Seconds as "HH:MM:SS", two digits each, the form in which the offset keys are written: 125
     * gives "00:02:05".
     */
    public static String format(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
