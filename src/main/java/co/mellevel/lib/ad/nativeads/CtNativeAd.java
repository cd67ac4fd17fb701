/*
 * Loads one native ad of the CT SDK for a slot, asking for images at a 19:10 ratio. On success it
 * copies the title, description, button text and image URLs into the BaseNativeAd fields, reports
 * the load, and then fetches the images with loadImages, so onLoaded fires before any image
 * listener. Clicks on a view passed to registerViewForInteraction are reported through
 * notifyClicked, and entry to the landing page through notifyOpened.
 */
package co.mellevel.lib.ad.nativeads;

import android.content.Context;
import android.view.View;

import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.utils.AdUtils;

import com.calvanor.null_.callback.EmptyCTAdEventListener;
import com.calvanor.null_.core.CTAdvanceNative;
import com.calvanor.null_.core.CTNative;
import com.calvanor.null_.core.CTService;
import com.calvanor.null_.enums.CTImageRatioType;

/**
 * A native ad of the CT ad SDK for a slot; its images load after its texts.
 */
public class CtNativeAd extends BaseNativeAd {
    private final String slotId;
    private CTAdvanceNative ctAd;

    public CtNativeAd(Context context, String slotId) {
        this.context = context;
        this.slotId = slotId;
    }

    @Override
    public String getAdUnitId() {
        return slotId;
    }

    @Override
    public String getAdType() {
        return "native_ct";
    }

    @Override
    public boolean isAdLoaded() {
        return ctAd != null;
    }

    @Override
    public void loadAd() {
        CTService.getAdvanceNative(context, slotId, CTImageRatioType.RATIO_19_TO_10, new EmptyCTAdEventListener() {
            @Override
            public void onAdviewGotAdSucceed(CTNative ad) {
                // The callback hands back the base type; the advance-native request yields a
                // CTAdvanceNative, which offers the text and image getters.
                ctAd = (CTAdvanceNative) ad;
                title = ctAd.getTitle();
                body = ctAd.getDesc();
                callToAction = ctAd.getButtonStr();
                iconUrl = ctAd.getIconUrl();
                coverUrl = ctAd.getImageUrl();
                // Clears the bitmaps of a previous ad so views do not show old images while the
                // new ones download.
                iconBitmap = null;
                coverBitmap = null;
                if (listener != null) {
                    listener.onLoaded();
                }
                notifyLoaded(CtNativeAd.this, -1L);
                // No done callback: the ad already counts as loaded, and the images reach any
                // image listeners when they arrive.
                loadImages(null);
            }

            @Override
            public void onAdviewGotAdFail(CTNative ad) {
                // The SDK passes no error code here, so 0 is logged.
                notifyFailed(CtNativeAd.this, 0);
            }

            @Override
            public void onAdviewClicked(CTNative ad) {
                notifyClicked(CtNativeAd.this);
            }

            @Override
            public void onAdviewIntoLandpage(CTNative ad) {
                notifyOpened(CtNativeAd.this);
            }
        });
        AdUtils.logEvent(context, "sdk100_load_", getPlacement(), getAdType());
    }

    @Override
    public void registerViewForInteraction(View view) {
        if (ctAd != null) {
            // The SDK takes the clicks on this view and reports them through onAdviewClicked.
            ctAd.registeADClickArea(view);
        }
    }

    @Override
    public void unregisterView() {
        if (ctAd != null) {
            ctAd.unRegisterAdClickArea();
        }
    }

    @Override
    public void destroy() {
        // Dropping the reference makes isAdLoaded false until the next successful load.
        ctAd = null;
    }
}
