/*
 * Loads one AdMob unified native ad through an AdLoader and copies its headline, body and call to
 * action into the BaseNativeAd fields. It is shown by showAdView, which inflates a
 * UnifiedNativeAdView, binds the texts and hands the ad to it, so registerViewForInteraction does
 * nothing. setDestroyed lets the screen mark the ad as gone: a load completing afterwards is
 * thrown away, and the next loadAd clears the mark. destroy frees the loaded ad, while
 * destroyAdView only detaches the view.
 */
package co.mellevel.lib.ad.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.utils.AdUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * An AdMob native advanced ad. AdMob's own view shows it (showAdView), which takes its clicks.
 */
public class AdmobNativeAd extends BaseNativeAd {
    private final String adUnitId;
    private UnifiedNativeAd nativeAd;
    private UnifiedNativeAdView adView;
    /** Set once the screen that showed the ad is gone: a load that lands later is dropped. */
    private boolean destroyed;

    public AdmobNativeAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getAdType() {
        return "native_advanced_admob";
    }

    @Override
    public boolean isAdLoaded() {
        return nativeAd != null;
    }

    @Override
    public void loadAd() {
        // A new request re-arms the ad, so an earlier setDestroyed(true) no longer drops what this
        // load returns.
        destroyed = false;
        AdLoader loader = new AdLoader.Builder(context, adUnitId).forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                // The screen went away after the request: the late ad is freed at once instead of
                // being kept with no view to show it.
                if (destroyed) {
                    ad.destroy();
                    return;
                }
                // Frees the ad from an earlier load before the new one takes its place, so at most
                // one UnifiedNativeAd is held.
                destroy();
                nativeAd = ad;
                title = ad.getHeadline();
                body = ad.getBody();
                callToAction = ad.getCallToAction();
                if (listener != null) {
                    listener.onLoaded();
                }
                // Passing -1 stamps the current time as the load time that isExpired counts from.
                notifyLoaded(AdmobNativeAd.this, -1L);
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                notifyFailed(AdmobNativeAd.this, errorCode);
            }

            @Override
            public void onAdClicked() {
                // notifyClicked tells the click listener and logs the click; reaching the landing
                // page is reported separately through onAdOpened.
                notifyClicked(AdmobNativeAd.this);
            }

            @Override
            public void onAdOpened() {
                notifyOpened(AdmobNativeAd.this);
            }
        }).build();
        loader.loadAd(new AdRequest.Builder().build());
        AdUtils.logEvent(context, "sdk100_load_", getPlacement(), getAdType());
    }

    /**
     * Inflates layoutRes, an AdMob UnifiedNativeAdView with title_view, body_view and cta_view,
     * into parent with this ad.
     */
    public void showAdView(ViewGroup parent, int layoutRes) {
        // Nothing to bind before a load succeeds or after destroy.
        if (nativeAd == null) {
            return;
        }
        // Removes the view of an earlier call so the ad is attached to one view at a time.
        destroyAdView();
        // attachToRoot false lets the view take parent's layout params; it is added to parent only
        // after it is bound.
        adView = (UnifiedNativeAdView) LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        TextView titleView = adView.findViewById(R.id.title_view);
        TextView bodyView = adView.findViewById(R.id.body_view);
        TextView ctaView = adView.findViewById(R.id.cta_view);
        titleView.setText(title);
        bodyView.setText(body);
        ctaView.setText(callToAction);
        // Registering the asset views tells AdMob which views carry the headline, body and button,
        // so touches on them count as ad clicks.
        adView.setHeadlineView(titleView);
        adView.setBodyView(bodyView);
        adView.setCallToActionView(ctaView);
        // The ad is set after the asset views are registered, so AdMob ties it to those views.
        adView.setNativeAd(nativeAd);
        parent.addView(adView);
    }

    public void destroyAdView() {
        // Only a view still in a parent is removed; the reference is dropped either way.
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
    }

    /**
     * True once the showing screen is gone; checked when a load completes.
     */
    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    /** showAdView's view takes the clicks. */
    @Override
    public void registerViewForInteraction(View view) {
    }

    @Override
    public void unregisterView() {
    }

    @Override
    public void destroy() {
        // Sets nativeAd to null, so isAdLoaded is false and showAdView does nothing until the next
        // load.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}
