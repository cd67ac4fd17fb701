package co.mellevel.lib.ad.base;

import android.content.Context;

import co.mellevel.lib.ad.nativead.AdEventListener;
import co.mellevel.lib.ad.utils.AdUtils;

/**
 * One ad unit of an ad network. AdManager keeps one object per ad id, shared by the placements
 * that name it; AdConfigStore hands it out. Subclasses report their SDK's events to the notify
 * methods and to the listener.
 */
public abstract class AdBase {
    protected Context context;
    public AdEventListener listener;
    private String placementName;
    private int cachedMins = -1;
    private long loadedTime;
    private boolean showing;

    public abstract String getAdUnitId();

    public abstract void loadAd();

    public abstract void reloadAd();

    public abstract boolean showAd();

    public abstract boolean isAdLoaded();

    public abstract String getAdType();

    public abstract boolean isInterstitial();

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public String getPlacement() {
        return placementName;
    }

    public void setCachedMins(int cachedMins) {
        this.cachedMins = cachedMins;
    }

    /** Loaded more than cached_mins ago; -1 (no cached_mins) never expires. */
    public boolean isExpired() {
        return cachedMins >= 0 && System.currentTimeMillis() - loadedTime > cachedMins * 60 * 1000L;
    }

    public void setEventListener(AdEventListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    /** The ad has been used: it loads afresh. */
    public void release() {
        setShowing(false);
        reloadAd();
    }

    /** loadedAt is the time the ad loaded, -1 for now. */
    protected static void notifyLoaded(AdBase ad, long loadedAt) {
        ad.loadedTime = loadedAt < 0 ? System.currentTimeMillis() : loadedAt;
        AdUtils.logEvent(ad.context, "sdk100_loaded_", ad.getPlacement(), ad.getAdType());
    }

    protected static void notifyFailed(AdBase ad, int errorCode) {
        AdUtils.logEvent(ad.context, "sdk100_fail_", ad.getPlacement(), ad.getAdType() + "_" + errorCode);
    }

    protected static void notifyOpened(AdBase ad) {
        if (ad.listener != null) {
            ad.listener.onAdOpened(ad);
        }
        AdUtils.logEvent(ad.context, "sdk100_open_", ad.getPlacement(), ad.getAdType());
    }

    /** The listener's onAdClosed is the caller's to call. */
    public static void notifyClosed(AdBase ad) {
        AdUtils.logEvent(ad.context, "sdk100_close_", ad.getPlacement(), ad.getAdType());
    }
}
