/*
 * No-op implementation of every CTAdEventListener hook, so subclasses override only the events
 * they need.
 */
package com.calvanor.null_.callback;

import android.support.annotation.Keep;

import com.calvanor.null_.core.CTNative;
import com.calvanor.null_.vo.AdsNativeVO;
import com.calvanor.null_.vo.BaseVO;

@Keep
public class EmptyCTAdEventListener extends com.calvanor.null_.callback.CTAdEventListener {

    @Override
    public void onAdsVoGotAdSucceed(AdsNativeVO baseVO) {

    }

    @Override
    public void onAdviewGotAdSucceed(CTNative ctNative) {

    }

    @Override
    public void onAdviewGotAdFail(CTNative ctNative) {

    }

    @Override
    public void onAdviewClosed(CTNative ctNative) {

    }

    @Override
    public void onAdviewIntoLandpage(CTNative ctNative) {

    }

    @Override
    public void onStartLandingPageFail(CTNative ctNative) {

    }

    @Override
    public void onAdviewDismissedLandpage(CTNative ctNative) {

    }

    @Override
    public void onAdviewDestroyed(CTNative ctNative) {

    }

    @Override
    public void onAdviewClicked(CTNative ctNative) {

    }

    @Override
    public void onInterstitialLoadSucceed(CTNative ctNative) {

    }

    /**
     * This empty body replaces the inherited chain, so a success reaching this class neither
     * resumes the run gate nor calls onAdviewGotAdSucceed unless a subclass does so itself.
     */
    @Override
    public void onSuccess(BaseVO baseVO) {

    }

}
