/*
 * Stand-in for Facebook Audience Network's settings (the SDK is not served here): the load error
 * that a test asks for.
 */
package com.facebook.ads;

public class AdSettings {
    private static volatile int loadError = -1;

    /** For tests: loads fail with this error code from now on; -1 lets them succeed again. */
    public static void setLoadError(int errorCode) {
        loadError = errorCode;
    }

    static int getLoadError() {
        return loadError;
    }
}
