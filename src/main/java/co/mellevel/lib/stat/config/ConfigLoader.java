package co.mellevel.lib.stat.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The online config: Firebase Remote Config over the app's local defaults. A name is a config key,
 * with or without ".json"; JSON values come back parsed, anything else as null.
 */
public class ConfigLoader {
    private static final long CACHE_SECONDS = 3600;

    /** Sets the local defaults, then fetches the online values and activates them. */
    public static void load(Context context, Map<String, Object> defaults) {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setDefaults(defaults);
        config.fetch(CACHE_SECONDS);
        config.activateFetched();
    }

    public static String getString(String name) {
        return FirebaseRemoteConfig.getInstance().getString(toKey(name));
    }

    public static JSONObject getConfig(String name) {
        return loadJson(name, true);
    }

    /** Without defaults, only a value fetched online counts. */
    public static JSONObject loadJson(String name, boolean withDefaults) {
        FirebaseRemoteConfigValue value = FirebaseRemoteConfig.getInstance().getValue(toKey(name));
        if (!withDefaults && value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
            return null;
        }
        String text = value.asString();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Config keys have no ".json": the defaults are stored under the bare name. */
    private static String toKey(String name) {
        return name.endsWith(".json") ? name.substring(0, name.length() - ".json".length()) : name;
    }
}
