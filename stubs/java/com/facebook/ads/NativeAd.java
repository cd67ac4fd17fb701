/*
 * Stand-in for Facebook Audience Network's native ad (the SDK is not served here).
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAd {
    private final String placementId;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
