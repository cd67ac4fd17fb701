/*
 * Wraps one AdMob interstitial as an AdBase. loadAd builds a fresh InterstitialAd whose listener
 * forwards load, failure, open and close events to the AdBase notify methods and to the optional
 * event listener. The showing flag is set on open and cleared on close, so AdConfigStore.load does
 * not reload an expired ad while it is on screen. With autoReload, each close starts a new load so
 * the unit is ready again for the next getAd.
 */
package co.mellevel.lib.ad.full;

import android.content.Context;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.utils.AdUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * An AdMob interstitial; with auto_reload it loads again once closed.
 */
public class AdmobFullAd extends AdBase {
    private final String adUnitId;
    private final boolean autoReload;
    private InterstitialAd interstitialAd;

    public AdmobFullAd(Context context, String adUnitId, boolean autoReload) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.autoReload = autoReload;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getAdType() {
        return "full_admob";
    }

    @Override
    public boolean isInterstitial() {
        return true;
    }

    @Override
    public boolean isAdLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    public void loadAd() {
        // Each load replaces the previous InterstitialAd object, so isAdLoaded and showAd refer to
        // the latest request only.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (listener != null) {
                    listener.onLoaded();
                }
                // Passing -1 makes notifyLoaded stamp the current time, which isExpired measures
                // cached_mins from.
                notifyLoaded(AdmobFullAd.this, -1L);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                notifyFailed(AdmobFullAd.this, errorCode);
            }

            @Override
            public void onAdOpened() {
                // Marks the ad as on screen so AdConfigStore.load skips reloading it even once it
                // has expired.
                setShowing(true);
                if (listener != null) {
                    listener.onAdShown();
                }
            }

            @Override
            public void onAdClosed() {
                setShowing(false);
                if (listener != null) {
                    listener.onAdClosed();
                }
                notifyClosed(AdmobFullAd.this);
                // Reloading on close replaces interstitialAd, so isAdLoaded stays false until the
                // new request lands.
                if (autoReload) {
                    loadAd();
                }
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
        AdUtils.logEvent(context, "sdk100_load_", getPlacement(), getAdType());
    }

    @Override
    public void reloadAd() {
        loadAd();
    }

    @Override
    public boolean showAd() {
        // Returns false without calling show when nothing has loaded, so the caller can fall back
        // to another ad.
        if (isAdLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }
}
