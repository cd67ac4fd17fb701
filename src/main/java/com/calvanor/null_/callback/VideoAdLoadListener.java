/*
 * Abstract callback for video ad loads: it passes each result through ListenerImpl, which resumes
 * the run gate, then casts successes to CTVideo and errors to CTError for the two typed hooks.
 */
package com.calvanor.null_.callback;

import android.support.annotation.Keep;

import com.calvanor.null_.core.CTError;
import com.calvanor.null_.core.CTVideo;
import com.calvanor.null_.vo.BaseVO;

@Keep
public abstract class VideoAdLoadListener extends com.calvanor.null_.callback.ListenerImpl {

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSuccess(BaseVO baseVO) {
        super.onSuccess(baseVO);
        if (baseVO instanceof com.calvanor.null_.core.CTVideo) {
            onVideoAdLoaded((CTVideo) baseVO);
        } else {
            throw new RuntimeException("BaseVO classType is not CTVideo");
        }
    }

    @Override
    public void onError(BaseVO baseVO) {
        super.onError(baseVO);
        // Errors must arrive as CTError; anything else throws, after the gate has already been
        // resumed.
        if (baseVO instanceof CTError) {
            onVideoAdLoadFailed((CTError) baseVO);
        } else {
            throw new RuntimeException("BaseVO classType is not CTError");
        }
    }

    public abstract void onVideoAdLoaded(com.calvanor.null_.core.CTVideo adVideo);

    public abstract void onVideoAdLoadFailed(CTError error);
}
