package com.calvanor.null_.callback;

import com.calvanor.null_.gate.RunGate;
import com.calvanor.null_.utils.YeLog;
import com.calvanor.null_.vo.BaseVO;

public class ListenerImpl implements com.calvanor.null_.callback.StartListener {

    public ListenerImpl() {

    }

    @Override
    public void onStart() {
        // hold back the pending task until loading is over
        RunGate.pause();
    }

    public void onSuccess(BaseVO baseVO) {
        onOver(baseVO);
    }

    public void onError(BaseVO baseVO) {
        onOver(baseVO);
    }

    public void onOver(BaseVO baseVO) {
        // let the pending task run
        RunGate.resume();
        YeLog.i("ListenerImpl", "over execute over.");
    }
}
