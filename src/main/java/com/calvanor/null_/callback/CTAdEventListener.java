/*
 * Abstract callback base for native ad loads that narrows the generic success and error results to
 * CTNative and routes them to typed hooks. Each result first passes through ListenerImpl, which
 * resumes the shared run gate that onStart paused, and only then is the value's type checked.
 */
package com.calvanor.null_.callback;

import android.support.annotation.Keep;

import com.calvanor.null_.vo.BaseVO;

@Keep
public abstract class CTAdEventListener extends com.calvanor.null_.callback.ListenerImpl {

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSuccess(BaseVO baseVO) {
        super.onSuccess(baseVO);
        // The gate has already been resumed by super before this check, so the exception thrown
        // for any other type does not leave loading held.
        if (baseVO instanceof com.calvanor.null_.core.CTNative) {
            onAdviewGotAdSucceed((com.calvanor.null_.core.CTNative) baseVO);
        } else {
            throw new RuntimeException("BaseVO classType is not CTNative");
        }
    }

    public abstract void onAdsVoGotAdSucceed(com.calvanor.null_.vo.AdsNativeVO baseVO);

    @Override
    public void onError(BaseVO baseVO) {
        super.onError(baseVO);
        if (baseVO instanceof com.calvanor.null_.core.CTNative) {
            onAdviewGotAdFail((com.calvanor.null_.core.CTNative) baseVO);
        } else if (baseVO instanceof com.calvanor.null_.core.CTVideo) {
            onAdviewGotAdFail(null);
        } else {
            throw new RuntimeException("BaseVO classType is not CTNative");
        }
    }

    public abstract void onAdviewGotAdSucceed(com.calvanor.null_.core.CTNative adView);

    public abstract void onAdviewGotAdFail(com.calvanor.null_.core.CTNative adView);

    public abstract void onAdviewClosed(com.calvanor.null_.core.CTNative ctNative);

    public abstract void onAdviewIntoLandpage(com.calvanor.null_.core.CTNative adView);

    public abstract void onStartLandingPageFail(com.calvanor.null_.core.CTNative ctNative);

    public abstract void onAdviewDismissedLandpage(com.calvanor.null_.core.CTNative adView);

    public abstract void onAdviewDestroyed(com.calvanor.null_.core.CTNative adView);

    public abstract void onAdviewClicked(com.calvanor.null_.core.CTNative adView);

    public abstract void onInterstitialLoadSucceed(com.calvanor.null_.core.CTNative ctNative);
}
