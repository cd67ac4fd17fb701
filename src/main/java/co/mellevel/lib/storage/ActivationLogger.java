/*
 * Sends a stat event for a named activation step, tagged with VPN connection state, Wi-Fi state,
 * country and app type, plus one optional extra key and value, and writes a debug log line when
 * debug logging is on.
 */
package co.mellevel.lib.storage;

import android.content.Context;
import android.util.Log;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.AppTypeManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class ActivationLogger {

    public static void logStep(final Context context, final String step) {
        logStepWithElapsed(context, step, null, null, -1L);
    }

    public static void logStepWithKeyValue(final Context context, final String step, final String key, final String value) {
        logStepWithElapsed(context, step, key, value, -1L);
    }

    /**
     * elapsed is a start time in milliseconds, or -1 for none; the duration is in whole seconds,
     * e.g. a start 45,500 ms ago gives 45. Events whose duration is negative or over 120 s are
     * dropped entirely, and time stays -1 when no start is given.
     */
    public static void logStepWithElapsed(final Context context, final String step, final String key, final String value, final long elapsed) {
        int time = -1;
        if (elapsed != -1) {
            time = (int) ((System.currentTimeMillis() - elapsed) / 1000);
            if (time < 0 || time > 120) return;
        }
        Map<String, String> values = new HashMap<>();
        values.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
        values.put("is_wifi", DeviceInfo.isWifi(context) ? "yes" : "no");
        values.put("country", DeviceInfo.getCountry(context));
        values.put("app_type", AppTypeManager.getAppType().toString());
        // The extra pair is added only when both parts are non-null, and it replaces a base field
        // if it uses the same key.
        if (key != null && value != null) {
            values.put(key, value);
        }
        StatAgent.logEventWithValue(context, step, values, time);
        if (DebugLog.isEnabled()) {
            Log.w("VPN", "Activate step:" + step + ", key:" + key + ", value:" + value);
        }
    }
}
