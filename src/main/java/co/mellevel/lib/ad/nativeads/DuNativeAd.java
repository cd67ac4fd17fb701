/*
 * Loads a native ad of the DU SDK for an int placement id. setFbIds appends this pid and its
 * Facebook ids to a list shared by all instances and initialises the SDK with the whole list, so
 * each call passes every pid configured so far. loadAd frees any earlier ad and starts a new one
 * with this object as listener. onAdLoaded copies the texts into the BaseNativeAd fields, and
 * onClick reports both a click and an opened ad.
 */
package co.mellevel.lib.ad.nativeads;

import android.content.Context;
import android.view.View;

import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.utils.AdUtils;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.base.DuAdNetwork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A native ad of the DU ad SDK for a placement id (pid), which serves it from the Facebook ids
 * given for that pid.
 */
public class DuNativeAd extends BaseNativeAd implements DuAdListener {
    /** The DU SDK takes the configuration of all pids at once. */
    private static final JSONArray pidConfigs = new JSONArray();
    private final int pid;
    private com.duapps.ad.DuNativeAd nativeAd;

    public DuNativeAd(Context context, int pid) {
        this.context = context;
        this.pid = pid;
    }

    public void setFbIds(JSONArray fbIds) {
        // Locks the shared list so the append and the init string built from it stay consistent
        // between callers.
        synchronized (pidConfigs) {
            try {
                // Each call appends, so calling it twice for one pid adds a second entry for that
                // pid.
                pidConfigs.put(new JSONObject().put("pid", pid).put("fbids", fbIds));
                // The init string has the form {"native": [{"pid": ..., "fbids": [...]}, ...]} and
                // holds every pid added so far.
                DuAdNetwork.init(context, new JSONObject().put("native", pidConfigs).toString());
            } catch (JSONException ignore) {
            }
        }
    }

    @Override
    public String getAdUnitId() {
        // The int pid as text, e.g. 1234 gives "1234", to fit AdBase's String ad unit id.
        return String.valueOf(pid);
    }

    @Override
    public String getAdType() {
        return "native_du";
    }

    @Override
    public boolean isAdLoaded() {
        return nativeAd != null && nativeAd.isAdLoaded();
    }

    @Override
    public void loadAd() {
        // Frees the earlier ad first so each object keeps only one DU ad alive.
        destroy();
        nativeAd = new com.duapps.ad.DuNativeAd(context, pid);
        nativeAd.setMobulaAdListener(this);
        nativeAd.load();
        AdUtils.logEvent(context, "sdk100_load_", getPlacement(), getAdType());
    }

    @Override
    public void onAdLoaded(com.duapps.ad.DuNativeAd ad) {
        // Copies the texts from the callback's ad into the fields that the app's views read.
        title = ad.getTitle();
        body = ad.getShortDesc();
        callToAction = ad.getCallToAction();
        if (listener != null) {
            listener.onLoaded();
        }
        notifyLoaded(this, -1L);
    }

    @Override
    public void onError(com.duapps.ad.DuNativeAd ad, AdError error) {
        // The SDK's error code goes into the logged fail event, e.g. code 1001 is logged as
        // native_du_1001.
        notifyFailed(this, error.getErrorCode());
    }

    /** A click opens the ad's landing page. */
    @Override
    public void onClick(com.duapps.ad.DuNativeAd ad) {
        notifyClicked(this);
        notifyOpened(this);
    }

    @Override
    public void registerViewForInteraction(View view) {
        if (nativeAd != null) {
            // The SDK takes clicks on this view and reports them through onClick; nothing is
            // registered before loadAd.
            nativeAd.registerViewForInteraction(view);
        }
    }

    @Override
    public void unregisterView() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }

    @Override
    public void destroy() {
        // Sets nativeAd to null after freeing it, so isAdLoaded is false and register calls are
        // skipped.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}
