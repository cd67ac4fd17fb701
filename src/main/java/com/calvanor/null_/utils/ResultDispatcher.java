/*
 * Runs on the main thread and turns a Message built by HttpRunnable into one listener call: what 0
 * passes the data bytes to onGetDataSucceed, and 1 to 3 pass the stored error text to
 * onGetDataFailed.
 */
package com.calvanor.null_.utils;

import android.os.Message;

import java.util.HashMap;

final class ResultDispatcher implements Runnable{
    private Message message = null;

    public ResultDispatcher(Message message) {
        this.message = message;
    }

    public final void run() {
        try {
            HashMap params = (HashMap)this.message.obj;
            HttpRequester.Listener listener = (HttpRequester.Listener)params.get("callback");
            switch(this.message.what) {
                case 0:
                    byte[] data=(byte[]) params.get("data");
                    listener.onGetDataSucceed(data);
                    return;
                case 1:
                case 2:
                case 3:
                    listener.onGetDataFailed((String)params.get("error"));
                    return;
                default:
                    listener.onGetDataFailed("unkown error");
            }

        } catch (Exception e) {
            // A failed cast or an exception thrown by the listener lands here and is reported
            // through onGetDataFailed when the map and listener exist.
            HashMap params = (HashMap)this.message.obj;
            if (params == null) {
                return;
            }

            HttpRequester.Listener listener = (HttpRequester.Listener)params.get("callback");
            if (listener != null) {
                listener.onGetDataFailed("HttpRequester get data error:" + e.getMessage());
            }
        }

    }
}
