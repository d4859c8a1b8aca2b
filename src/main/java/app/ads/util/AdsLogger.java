/*
 * Writes each message to the Android log at debug level under the caller's tag.
 */
package app.ads.util;

import android.util.Log;

public class AdsLogger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
