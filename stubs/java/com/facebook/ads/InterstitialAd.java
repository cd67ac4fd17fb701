/*
 * Stand-in for Facebook Audience Network's interstitial (the SDK is not served here): a load
 * answers on the main thread with a plain placeholder ad, or fails with AdSettings' test error;
 * show() plays it through: displayed, then dismissed.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                int error = AdSettings.getLoadError();
                if (error >= 0) {
                    listener.onError(InterstitialAd.this, new AdError(error));
                } else {
                    loaded = true;
                    listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded || listener == null) {
            return false;
        }
        loaded = false;
        final InterstitialAdListener player = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                player.onInterstitialDisplayed(InterstitialAd.this);
                player.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
