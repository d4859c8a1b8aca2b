package app.ads.util;

import java.util.Arrays;

public class MediaConfig {

    static {
        Arrays.asList("avi", "mp4", "flv");
    }

    /**
     * These are public static and mutable, so any writer changes them for every reader.
     */
    public static int maxItems = 20;

    public static int retryCount = 6;


}
