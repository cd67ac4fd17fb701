/*
 * Stand-in for AdMob's native ad (the SDK is not served here): a plain placeholder with texts and
 * no images; a click on its view opens it.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class UnifiedNativeAd {
    private final String adUnitId;
    private AdListener listener;

    public UnifiedNativeAd(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public String getHeadline() {
        return "Placeholder ad " + adUnitId;
    }

    public String getBody() {
        return "A placeholder native ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    void click() {
        if (listener != null) {
            listener.onAdClicked();
            listener.onAdOpened();
        }
    }

    public void destroy() {
        listener = null;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
