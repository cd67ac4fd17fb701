/*
 * Stand-in for the DU ad SDK's native ad (the SDK is not served here): a load answers on the main
 * thread with a plain placeholder ad (texts, no images), or with error 1001 (no fill) for a
 * placement id that DuAdNetwork was not given; a click on the registered view is reported.
 */
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.duapps.ad.base.DuAdNetwork;

public class DuNativeAd {
    private final int pid;
    private DuAdListener listener;
    private boolean loaded;
    private View registeredView;

    public DuNativeAd(Context context, int pid) {
        this.pid = pid;
    }

    public void setMobulaAdListener(DuAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!DuAdNetwork.isConfigured(pid)) {
                    listener.onError(DuNativeAd.this, new AdError(1001));
                } else {
                    loaded = true;
                    listener.onAdLoaded(DuNativeAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getTitle() {
        return "Placeholder ad " + pid;
    }

    public String getShortDesc() {
        return "A placeholder native ad";
    }

    public String getCallToAction() {
        return "Install";
    }

    public void registerViewForInteraction(View view) {
        unregisterView();
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(DuNativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    public void destroy() {
        unregisterView();
        listener = null;
        loaded = false;
    }
}
