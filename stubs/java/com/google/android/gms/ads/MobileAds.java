/*
 * Stand-in for the Google Mobile Ads SDK (AdMob is not served here): hands out rewarded video ads
 * that load a plain placeholder ad, or fail with the code a test sets.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static volatile int loadError = -1;

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }

    /** For tests: loads fail with this error code from now on; -1 lets them succeed again. */
    public static void setLoadError(int errorCode) {
        loadError = errorCode;
    }

    public static int getLoadError() {
        return loadError;
    }
}
