/*
 * Builds a GET request to the template URL with the slot id as token, the app's package name and
 * the SDK version, and hands it to HttpRequester, which runs it on a ThreadPoolProxy worker and
 * calls back on the main thread. The body is decoded as UTF-8 and parsed into an AdTemplateConfig.
 * A parsed config first stores its schedule-job flag in SharedPrefs and then reaches the callback.
 * A null parse and a network failure both end in onTemplateFailed.
 */
package com.calvanor.null_.manager;

import android.content.Context;

import com.calvanor.null_.config.Const;
import com.calvanor.null_.config.UrlConfig;
import com.calvanor.null_.core.AdTemplateConfig;
import com.calvanor.null_.utils.ContextHolder;
import com.calvanor.null_.utils.HttpRequester;
import com.calvanor.null_.utils.SharedPrefs;
import com.calvanor.null_.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the template config (slots, templates, source order) from the ad server.
 */
public enum AdTemplateManager {
    /**
     * The single enum constant is the one manager every caller shares.
     */
    INSTANCE;

    public interface TemplateCallback {
        void onTemplateLoaded(AdTemplateConfig template);

        void onTemplateFailed();
    }

    /**
     * The callback, if any, is called on the main thread. A loaded config also sets whether the
     * guard job stays scheduled.
     */
    public void loadTemplate(String slotId, final TemplateCallback callback) {
        Context context = ContextHolder.getGlobalAppContext();
        Map<String, String> params = new HashMap<>();
        params.put("token", slotId);
        params.put("pn", Utils.getAppPackageName(context));
        params.put("sv", Const.getVersionNumber());
        StringBuilder url = new StringBuilder(UrlConfig.templateUrl);
        // Puts '?' before the first pair and '&' before the rest; the pair order follows the
        // HashMap, not the order of the put calls.
        Utils.appendUrlParameter(url, params);
        HttpRequester.executeAsync(url.toString(), new HttpRequester.Listener() {
            @Override
            public void onGetDataSucceed(byte[] data) {
                AdTemplateConfig config = AdTemplateConfig.parseFromString(new String(data, StandardCharsets.UTF_8));
                if (config != null) {
                    // The flag is stored before the null-callback check, so a call without a
                    // callback still updates it.
                    SharedPrefs.setJobServiceEnabled(config.adGuardConfig.enableScheduleJob);
                }
                if (callback == null) {
                    return;
                }
                if (config != null) {
                    callback.onTemplateLoaded(config);
                } else {
                    callback.onTemplateFailed();
                }
            }

            @Override
            public void onGetDataFailed(String error) {
                if (callback != null) {
                    callback.onTemplateFailed();
                }
            }
        });
    }
}
