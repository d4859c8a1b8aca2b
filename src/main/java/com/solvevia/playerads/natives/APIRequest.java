package com.solvevia.playerads.natives;

/**
 * HTTP through the native library APIRequest, which SHAdsManager loads first.
 */
public class APIRequest {

    /**
     * The body of a 2xx answer, or "" for any other answer or a failure.
     */
    public static native String getRequest(String url);

    /**
     * Sends a POST with an empty body. True on a 2xx answer.
     */
    public static native boolean postRequest(String url);
}
