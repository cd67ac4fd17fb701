/*
 * Presents the app's own promotion, loaded exactly as a HomeNativeAd, as a full-screen ad: showAd
 * starts HomeAdActivity and passes the placement name as the ad_placement extra.
 */
package co.mellevel.lib.ad.full;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.nativeads.HomeNativeAd;

/**
 * The app's own promotion full screen, in HomeAdActivity.
 */
public class HomeFullAd extends HomeNativeAd {

    public HomeFullAd(Context context, String adId) {
        super(context, adId);
    }

    @Override
    public String getAdType() {
        return "full_home";
    }

    @Override
    public boolean isInterstitial() {
        return true;
    }

    @Override
    public boolean showAd() {
        if (!isAdLoaded()) {
            return false;
        }
        Intent intent = new Intent(context, HomeAdActivity.class);
        intent.putExtra("ad_placement", getPlacement());
        // Starting an activity from a context that is not an Activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
