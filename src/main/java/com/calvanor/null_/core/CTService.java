package com.calvanor.null_.core;

import android.content.Context;
import android.content.Intent;

import com.calvanor.null_.callback.CTAdEventListener;
import com.calvanor.null_.callback.EmptyCTAdEventListener;
import com.calvanor.null_.debug.DebugSwitch;
import com.calvanor.null_.enums.AdType;
import com.calvanor.null_.enums.CTAdsCat;
import com.calvanor.null_.enums.CTImageRatioType;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.manager.AdTemplateManager;
import com.calvanor.null_.utils.ContextHolder;
import com.calvanor.null_.utils.SharedPrefs;
import com.calvanor.null_.utils.gps.GpsHelper;
import com.calvanor.null_.vo.AdsNativeVO;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's entry points. Call them on the main thread; UrlConfig.setBaseUrl names the ad server.
 */
public final class CTService {
    public static final String TAG = "CTService";
    static final AtomicInteger requestIdCounter = new AtomicInteger(1);

    /**
     * Keeps the app's slot and starts AdGuardService, whose job initialises the SDK.
     */
    public static void init(Context context, String slotId) {
        setUp(context);
        SharedPrefs.setSlotId(slotId);
        context.startService(new Intent(context, AdGuardService.class));
    }

    /**
     * Fetches the advertising id and the template config ahead of the first ad.
     */
    public static void initForPromote(Context context) {
        setUp(context);
        GpsHelper.fetchAdvertisingId();
        AdTemplateManager.INSTANCE.loadTemplate(SharedPrefs.getSlotId(), null);
    }

    private static void setUp(Context context) {
        ContextHolder.init(context);
        DebugSwitch.register(ContextHolder.getGlobalAppContext());
    }

    /**
     * Loads an html or image ad into the returned view; the listener gets it with
     * onAdviewGotAdSucceed, or onAdviewGotAdFail (see CTNative.getErrorsMsg).
     */
    public static CTNative getNative(Context context, String slotId, CTAdEventListener listener) {
        return load(context, slotId, AdType.NATIVE, false, null, listener);
    }

    /**
     * Loads a native ad; the listener gets a CTAdvanceNative with its fields, and its clicks and
     * landing events, or onAdviewGotAdFail.
     */
    public static void getAdvanceNative(final Context context, String slotId, CTImageRatioType imageRatio, final CTAdEventListener listener) {
        load(context, slotId, AdType.NATIVE, true, imageRatio, new EmptyCTAdEventListener() {
            @Override
            public void onAdsVoGotAdSucceed(AdsNativeVO adsVO) {
                CTAdvanceNative advanceNative = new CTAdvanceNative(context);
                advanceNative.setNativeVO(adsVO);
                advanceNative.copyValueFromAdsVO(adsVO);
                advanceNative.setSecondAdEventListener(listener);
                listener.onAdviewGotAdSucceed(advanceNative);
            }

            @Override
            public void onAdviewGotAdFail(CTNative ctNative) {
                listener.onAdviewGotAdFail(ctNative);
            }
        });
    }

    /**
     * Loads an interstitial; once onAdviewGotAdSucceed has it, CTNative.showAdsInterstitial
     * shows it.
     */
    public static CTNative preloadInterstitial(Context context, String slotId, CTAdEventListener listener) {
        return load(context, slotId, AdType.INTERSTITIAL, false, null, listener);
    }

    private static CTNative load(Context context, String slotId, AdType adType, boolean isNative,
                                 CTImageRatioType imageRatio, CTAdEventListener listener) {
        int requestId = requestIdCounter.getAndIncrement();
        CTRequest request = new CTRequest();
        request.requestId = requestId;
        request.slotId = slotId;
        request.adType = adType;
        request.isNative = isNative;
        request.landingFlag = isNative;
        request.imageRatioType = imageRatio;
        request.adCategory = CTAdsCat.DEFAULT;
        request.clientListener = listener;
        CTNative ctNative = new CTNative(context, requestId, request);
        RequestHolder holder = new RequestHolder(requestId, request, ctNative);
        holder.getClientEventListener().onStart();
        new AdRequestHandler(holder).sendMsg(CTMsgEnum.MSG_ID_START);
        return ctNative;
    }
}
