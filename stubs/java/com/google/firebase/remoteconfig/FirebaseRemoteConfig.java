/*
 * Stand-in for Firebase Remote Config (the SDK is not served here). What is "online" is what
 * setRemoteValue published, as a test or the start does in place of the console; fetch takes the
 * published values and activateFetched puts them over the defaults.
 */
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static final Map<String, String> published = new ConcurrentHashMap<>();

    private volatile Map<String, String> defaults = new HashMap<>();
    private volatile Map<String, String> fetched = new HashMap<>();
    private volatile Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** Publishes a value for the next fetch; null withdraws it. */
    public static void setRemoteValue(String key, String value) {
        if (value == null) {
            published.remove(key);
        } else {
            published.put(key, value);
        }
    }

    public void setDefaults(Map<String, Object> values) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            map.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        defaults = map;
    }

    public void fetch(long cacheExpirationSeconds) {
        fetched = new HashMap<>(published);
    }

    public boolean activateFetched() {
        active = fetched;
        return true;
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        final String remote = active.get(key);
        final String local = defaults.get(key);
        return new FirebaseRemoteConfigValue() {
            @Override
            public String asString() {
                return remote != null ? remote : local != null ? local : "";
            }

            @Override
            public int getSource() {
                return remote != null ? VALUE_SOURCE_REMOTE : local != null ? VALUE_SOURCE_DEFAULT : VALUE_SOURCE_STATIC;
            }
        };
    }
}
