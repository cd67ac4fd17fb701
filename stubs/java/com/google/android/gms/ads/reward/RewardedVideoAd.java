/*
 * Stand-in for AdMob's rewarded video ad (the SDK is not served here): a load answers on the main
 * thread with a plain placeholder ad, or fails with MobileAds' test error; show() plays it through:
 * opened, started, completed, one reward, closed.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the unit id and request, which AdMob loads the ad by; a MobileAds.getLoadError() of
     * zero or more fails the load with that code.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                int error = MobileAds.getLoadError();
                if (error >= 0) {
                    listener.onRewardedVideoAdFailedToLoad(error);
                } else {
                    loaded = true;
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded || listener == null) {
            return;
        }
        loaded = false;
        final RewardedVideoAdListener player = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                player.onRewardedVideoAdOpened();
                player.onRewardedVideoStarted();
                player.onRewardedVideoCompleted();
                // A fixed reward here; AdMob takes the type and amount from the ad unit.
                player.onRewarded(new RewardItem() {
                    @Override
                    public String getType() {
                        return "coins";
                    }

                    @Override
                    public int getAmount() {
                        return 1;
                    }
                });
                player.onRewardedVideoAdClosed();
            }
        });
    }

    public void destroy(Context context) {
        listener = null;
        loaded = false;
    }
}
