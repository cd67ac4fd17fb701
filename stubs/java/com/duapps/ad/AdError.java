/*
 * Stand-in for the DU ad SDK's load error (the SDK is not served here).
 */
package com.duapps.ad;

public class AdError {
    private final int errorCode;

    public AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
