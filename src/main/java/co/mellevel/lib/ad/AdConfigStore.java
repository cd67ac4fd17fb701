package co.mellevel.lib.ad;

import android.content.Context;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.placement.AdPlacement;
import co.mellevel.lib.stat.config.ConfigLoader;

import java.util.HashMap;

/**
 * The placements of the ad config and their ads: load() builds them (AdManager.loadPlacements)
 * and loads the placement's ads; getAd hands out the first one ready, which the placement then
 * holds until released.
 */
public class AdConfigStore {
    /** The ad config that loadPlacements read last. */
    public static String configJson;
    static HashMap<String, AdPlacement> placements = new HashMap<>();
    private static final HashMap<String, AdBase> holds = new HashMap<>();

    private final Context context;
    private final String placementName;

    private AdConfigStore(Context context, String placementName) {
        this.context = context;
        this.placementName = placementName;
    }

    /**
     * Reads the ad config again, then loads the placement's ads that are not loaded, or that have
     * expired and are not on screen.
     */
    public void load() {
        if (!AdManager.adsEnabled) {
            return;
        }
        // The app stores one of the two ad configs, the AdMob one where it uses AdMob's.
        String productName = ConfigLoader.getConfig("ad_config_admob") != null ? "ad_config_admob" : "ad_config_normal";
        placements = AdManager.getInstance(context).loadPlacements(context, productName);
        AdPlacement placement = placements.get(placementName);
        if (placement == null || !placement.isEnabled()) {
            return;
        }
        for (AdBase ad : placement.getAds()) {
            if (!ad.isAdLoaded() || ad.isExpired() && !ad.isShowing()) {
                ad.loadAd();
            }
        }
    }

    /**
     * The ad the placement holds, else its first loaded ad that no other placement holds (expired
     * ones only with allowExpired), now held; null while ads are off or none is ready, and then,
     * with loadIfNone, the placement loads.
     */
    public static AdBase getAd(Context context, String placementName, boolean loadIfNone, boolean allowExpired) {
        if (!AdManager.adsEnabled) {
            return null;
        }
        AdPlacement placement = placements.get(placementName);
        if (placement != null && placement.isEnabled()) {
            AdBase held = holds.get(placementName);
            if (held != null && held.isAdLoaded()) {
                return held;
            }
            for (AdBase ad : placement.getAds()) {
                if (ad.isAdLoaded() && (allowExpired || !ad.isExpired()) && !holds.containsValue(ad)) {
                    holds.put(placementName, ad);
                    return ad;
                }
            }
        }
        if (loadIfNone) {
            new Builder(context).setPlacement(placementName).build().load();
        }
        return null;
    }

    /** The placement's ad has been used: the placement lets it go and it loads afresh. */
    public static void release(Context context, String placementName) {
        AdBase ad = holds.remove(placementName);
        if (ad != null) {
            ad.release();
        }
    }

    /** The placement lets its ad go; it stays loaded for the next getAd. */
    public static void releaseAdHold(String placementName) {
        AdBase ad = holds.remove(placementName);
        if (ad != null) {
            ad.setShowing(false);
        }
    }

    /** Takes the ad out of every placement and hold. */
    public static void removeAd(AdBase ad) {
        for (AdPlacement placement : placements.values()) {
            placement.getAds().remove(ad);
        }
        holds.values().remove(ad);
    }

    public static class Builder {
        private final Context context;
        private String placementName;

        public Builder(Context context) {
            // The ads outlive the screen that asks for them.
            this.context = context.getApplicationContext();
        }

        public Builder setPlacement(String placementName) {
            this.placementName = placementName;
            return this;
        }

        public AdConfigStore build() {
            return new AdConfigStore(context, placementName);
        }
    }
}
