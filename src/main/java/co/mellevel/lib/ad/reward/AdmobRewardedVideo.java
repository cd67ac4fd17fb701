/*
 * Wraps a Google Mobile Ads rewarded video as an AdBase ad and forwards the SDK's listener
 * callbacks to AdBase's notify methods, the optional listener and a RewardCallback. The
 * constructor gets the SDK's rewarded video instance and registers this object as its listener.
 * loadAd then requests an ad, and showAd works only once the SDK reports the ad loaded. When the
 * video starts, the reward flag is cleared, and completion sets it. On close, the flag is
 * reported, the instance is destroyed and a fresh ad is loaded, so the object reloads itself after
 * each viewing.
 */
package co.mellevel.lib.ad.reward;

import android.content.Context;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.utils.AdUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdmobRewardedVideo extends AdBase implements RewardedVideoAdListener {

    private RewardedVideoAd rewardedVideoAd;
    private final String adUnitId;
    /**
     * Cleared when a video starts and set when it completes, so onAdClosed reports whether the
     * last video played to its end.
     */
    private boolean rewardEarned;
    private RewardCallback rewardCallback;

    public AdmobRewardedVideo(Context context, String id) {
        this.context = context;
        this.adUnitId = id;
        initRewardedVideoAd();
    }

    private void initRewardedVideoAd() {
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.setRewardedVideoAdListener(this);
    }

    /**
     * After this the field is null, so showAd and isAdLoaded return false until loadAd fetches the
     * instance again.
     */
    public void destroyAd() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(context);
            rewardedVideoAd = null;
        }
    }

    public void setRewardCallback(RewardCallback rewardCallback) {
        this.rewardCallback = rewardCallback;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void reloadAd() {
        loadAd();
    }

    @Override
    public boolean showAd() {
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean isAdLoaded() {
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }

    @Override
    public String getAdType() {
        return "video_admob";
    }

    @Override
    public boolean isInterstitial() {
        return false;
    }

    @Override
    public void loadAd() {
        // The instance is fetched again first because destroyAd may have nulled it; without this,
        // the reload done on close would call loadAd on null.
        initRewardedVideoAd();
        final AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("600A73BC2DEC87F46D720AB01B5F8F63")
                .build();
        rewardedVideoAd.loadAd(adUnitId, adRequest);
        // Logs a load event tagged with this ad's placement and type each time a request is sent,
        // not when it succeeds.
        AdUtils.logEvent(context, "sdk100_load_", getPlacement(), getAdType());
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        if (listener != null) {
            listener.onLoaded();
        }
        notifyLoaded(this, -1L);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        notifyOpened(this);
    }

    @Override
    public void onRewardedVideoStarted() {
        rewardEarned = false;
    }

    /**
     * The reward callback hears the result before AdBase's close notification, and the ad is then
     * destroyed and reloaded so a new one is ready for the next showAd.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        if (rewardCallback != null) {
            rewardCallback.onAdClosed(rewardEarned);
        }
        notifyClosed(this);
        destroyAd();
        loadAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        if (rewardCallback != null) {
            rewardCallback.onRewardItem(rewardItem);
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        notifyFailed(this, errorCode);
    }

    @Override
    public void onRewardedVideoCompleted() {
        rewardEarned = true;
    }

    /**
     * onRewardItem carries each reward the SDK grants, and onAdClosed passes the completion flag,
     * which is false if the video was closed before it completed.
     */
    public interface RewardCallback {
        void onRewardItem(RewardItem rewardItem);

        void onAdClosed(boolean isCompleted);
    }
}
