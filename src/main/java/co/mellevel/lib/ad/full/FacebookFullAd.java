/*
 * Wraps one Facebook Audience Network interstitial as an AdBase, with this object as the SDK's
 * listener. loadAd destroys any earlier InterstitialAd before requesting a new one. Display and
 * dismissal set and clear the showing flag and tell the event listener. A click is reported as an
 * opened ad. With autoReload, every dismissal starts the next load at once.
 */
package co.mellevel.lib.ad.full;

import android.content.Context;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.utils.AdUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * A Facebook Audience Network interstitial; with auto_reload it loads again once closed.
 */
public class FacebookFullAd extends AdBase implements InterstitialAdListener {
    private final String placementId;
    private final boolean autoReload;
    private InterstitialAd interstitialAd;

    public FacebookFullAd(Context context, String placementId, boolean autoReload) {
        this.context = context;
        this.placementId = placementId;
        this.autoReload = autoReload;
    }

    @Override
    public String getAdUnitId() {
        return placementId;
    }

    @Override
    public String getAdType() {
        return "full_fb";
    }

    @Override
    public boolean isInterstitial() {
        return true;
    }

    @Override
    public boolean isAdLoaded() {
        return interstitialAd != null && interstitialAd.isAdLoaded();
    }

    @Override
    public void loadAd() {
        // Frees the previous SDK ad before the field is overwritten, so one object never holds two
        // interstitials.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new InterstitialAd(context, placementId);
        interstitialAd.setAdListener(this);
        interstitialAd.loadAd();
        AdUtils.logEvent(context, "sdk100_load_", getPlacement(), getAdType());
    }

    @Override
    public void reloadAd() {
        loadAd();
    }

    @Override
    public boolean showAd() {
        // show runs only when an ad has loaded; its own result is returned, so false can mean
        // either case.
        return isAdLoaded() && interstitialAd.show();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (listener != null) {
            listener.onLoaded();
        }
        notifyLoaded(this, -1L);
    }

    @Override
    public void onError(Ad ad, AdError error) {
        notifyFailed(this, error.getErrorCode());
    }

    /**
     * A click on an interstitial takes the user to the advertiser, so it goes through
     * notifyOpened, which calls the listener's onAdOpened and logs the open.
     */
    @Override
    public void onAdClicked(Ad ad) {
        notifyOpened(this);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        // Marks the ad as on screen so AdConfigStore.load leaves it alone while it is displayed.
        setShowing(true);
        if (listener != null) {
            listener.onAdShown();
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        setShowing(false);
        if (listener != null) {
            listener.onAdClosed();
        }
        notifyClosed(this);
        // The reload replaces interstitialAd, so isAdLoaded is false until the new ad arrives.
        if (autoReload) {
            loadAd();
        }
    }
}
