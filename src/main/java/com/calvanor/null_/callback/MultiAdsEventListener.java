/*
 * Receives batches of native ads: on success it resumes the run gate and, for a NativeAdvanceVO
 * carrying extended data, hands its advanceNatives list to onMultiNativeAdsSuccessful.
 */
package com.calvanor.null_.callback;

import android.support.annotation.Keep;

import com.calvanor.null_.core.NativeAdvanceVO;
import com.calvanor.null_.vo.BaseVO;

import java.util.List;

@Keep
public class MultiAdsEventListener extends com.calvanor.null_.callback.EmptyCTAdEventListener {

    @Override
    public void onSuccess(BaseVO baseVO) {
        // The inherited onSuccess is empty, so a throwaway ListenerImpl performs the gate resume
        // here.
        new com.calvanor.null_.callback.ListenerImpl().onSuccess(baseVO);
        if (baseVO instanceof NativeAdvanceVO) {
            if (baseVO.getExtendedData() != null) {
                onMultiNativeAdsSuccessful(((NativeAdvanceVO) baseVO).advanceNatives);
            }
        }
    }
    public void onMultiNativeAdsSuccessful(List<com.calvanor.null_.core.CTAdvanceNative> advanceNatives){}

}
