/*
 * Builds a JSON object with the slot id, the landing URL and the holder's real-click flag and
 * posts it to UrlConfig.clickRedirectUrl through HttpRequester. The answer is ignored and a
 * failure is only logged. One shared instance serves every caller.
 */
package com.calvanor.null_.tracking;

import com.calvanor.null_.config.UrlConfig;
import com.calvanor.null_.core.RequestHolder;
import com.calvanor.null_.utils.HttpRequester;
import com.calvanor.null_.utils.YeLog;

import org.json.JSONObject;

/**
 * Reports to the ad server where an ad's click link led, and whether a real click followed it.
 */
public final class ClickTracker {
    private static final ClickTracker instance = new ClickTracker();

    public static ClickTracker getInstance() {
        return instance;
    }

    public void handleLandingUrl(RequestHolder holder) {
        try {
            JSONObject report = new JSONObject();
            report.put("slot", holder.getSlotId());
            // org.json's put removes the key when the value is null, so a report without a landing
            // has no "landing" field.
            report.put("landing", holder.getLandingUrl());
            report.put("real", holder.isRealClick());
            HttpRequester.postAsync(UrlConfig.clickRedirectUrl, report.toString(), new HttpRequester.Listener() {
                @Override
                public void onGetDataSucceed(byte[] data) {
                }

                @Override
                public void onGetDataFailed(String error) {
                    YeLog.i("click redirect report failed: " + error);
                }
            });
        } catch (Exception e) {
            YeLog.w(e);
        }
    }
}
