/*
 * Stand-in for the DU ad SDK's native ad listener (the SDK is not served here).
 */
package com.duapps.ad;

public interface DuAdListener {
    void onError(DuNativeAd ad, AdError error);

    void onAdLoaded(DuNativeAd ad);

    void onClick(DuNativeAd ad);
}
