package com.calvanor.null_.callback;

/**
 * Single hook signalling that a load has begun; ListenerImpl pauses the run gate there.
 */
public interface StartListener {

    public void onStart();

}
