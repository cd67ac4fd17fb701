package co.mellevel.lib.stat;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event queued while no session is active: a row of stat_cache, its parameters kept as JSON.
 */
public class StatItem {
    public long id;
    public String eventId;
    public String eventValue;

    public void setParams(Map<String, String> params) {
        eventValue = params == null ? null : new JSONObject(params).toString();
    }

    /** Sends the event to Flurry with its parameters. */
    public void send(Context context) {
        Map<String, String> params = new HashMap<>();
        if (eventValue != null) {
            try {
                JSONObject json = new JSONObject(eventValue);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, json.optString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        FlurryAgent.logEvent(eventId, params);
    }
}
