package com.calvanor.null_.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an HttpRunnable on a worker thread; its listener is called on the main thread.
 */
public final class HttpRequester {
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onGetDataSucceed(byte[] data);

        void onGetDataFailed(String error);
    }

    public static void executeAsync(String url, Listener listener) {
        ThreadPoolProxy.getInstance().execute(new HttpRunnable(url, listener));
    }

    public static void postAsync(String url, String body, Listener listener) {
        ThreadPoolProxy.getInstance().execute(new HttpRunnable(url, listener, HttpMethod.POST, body));
    }
}
