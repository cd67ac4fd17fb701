package com.calvanor.null_.core;

import com.calvanor.null_.vo.BaseVO;

/**
 * A loaded reward video, as VideoAdLoadListener hands it on.
 */
public class CTVideo implements BaseVO {

    @Override
    public Object getExtendedData() {
        return null;
    }

    @Override
    public void setExtendedData(Object data) {
    }
}
