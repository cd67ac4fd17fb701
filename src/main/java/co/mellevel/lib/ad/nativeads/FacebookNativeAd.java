/*
 * Loads one Facebook Audience Network native ad and copies its title, body and call to action into
 * the BaseNativeAd fields when it arrives. Each loadAd destroys the earlier NativeAd first. With
 * needRetry, a failed load is retried once; the retried flag blocks a second retry, and a
 * successful load clears it so a later failure may be retried again. Clicks on the registered view
 * are reported as both a click and an opened ad.
 */
package co.mellevel.lib.ad.nativeads;

import android.content.Context;
import android.view.View;

import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.utils.AdUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

/**
 * A Facebook Audience Network native ad. With need_retry_for_error, a failed load is tried once
 * more.
 */
public class FacebookNativeAd extends BaseNativeAd implements AdListener {
    private final String placementId;
    private final boolean needRetry;
    private boolean retried;
    private NativeAd nativeAd;

    public FacebookNativeAd(Context context, String placementId, boolean needRetry) {
        this.context = context;
        this.placementId = placementId;
        this.needRetry = needRetry;
    }

    /** For the AdChoices badge. */
    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public String getAdUnitId() {
        return placementId;
    }

    @Override
    public String getAdType() {
        return "native_fb";
    }

    @Override
    public boolean isAdLoaded() {
        return nativeAd != null && nativeAd.isAdLoaded();
    }

    @Override
    public void loadAd() {
        // Frees the previous ad so at most one NativeAd per object is alive.
        destroy();
        nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(this);
        nativeAd.loadAd();
        AdUtils.logEvent(context, "sdk100_load_", getPlacement(), getAdType());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // A success re-arms the single retry for the next failure.
        retried = false;
        title = nativeAd.getAdTitle();
        body = nativeAd.getAdBody();
        callToAction = nativeAd.getAdCallToAction();
        if (listener != null) {
            listener.onLoaded();
        }
        notifyLoaded(this, -1L);
    }

    @Override
    public void onError(Ad ad, AdError error) {
        notifyFailed(this, error.getErrorCode());
        // First failure: retried is false, so it is set and loadAd runs again; if that also fails,
        // retried is true and no third request is made.
        if (needRetry && !retried) {
            retried = true;
            loadAd();
        }
    }

    /** A click opens the ad's landing page. */
    @Override
    public void onAdClicked(Ad ad) {
        notifyClicked(this);
        notifyOpened(this);
    }

    @Override
    public void registerViewForInteraction(View view) {
        // The SDK takes clicks on this view and reports them through onAdClicked.
        if (nativeAd != null) {
            nativeAd.registerViewForInteraction(view);
        }
    }

    @Override
    public void unregisterView() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }

    @Override
    public void destroy() {
        // Sets nativeAd to null after freeing it, so isAdLoaded is false and getNativeAd returns
        // null.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}
