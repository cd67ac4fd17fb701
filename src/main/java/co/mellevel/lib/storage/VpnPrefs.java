/*
 * Lazily created singleton over the private "vpn_share_preference" file, with a typed getter and
 * setter for each stored VPN value. init must run before the first getInstance, because the
 * constructor opens the preferences through appContext and would fail on null. The private put and
 * get helpers hold the key and default handling, and every write uses apply, so it is saved in the
 * background.
 */
package co.mellevel.lib.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class VpnPrefs {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile VpnPrefs instance;
    /**
     * Stores the application context rather than the caller's, so an Activity passed to init is
     * not retained.
     */
    private static Context appContext;
    private final String pingServerTimeKey = "key_ping_server_time";
    private final String accountKey = "vpn_account";
    private final String passwordKey = "vpn_password";
    private final String serverVersionCodeKey = "cache_server_version_code";
    private final String userInfoTimeKey = "update_user_info_time";
    private final String notificationStatusKey = "notification_status_new";
    private SharedPreferences preferences;

    private VpnPrefs() {
        preferences = appContext.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
    }

    /**
     * Calling init again after the instance exists changes only appContext; the existing
     * preferences object is kept.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * keeps two threads from both creating one.
     */
    public static VpnPrefs getInstance() {
        if (instance == null) {
            synchronized (VpnPrefs.class) {
                if (instance == null) {
                    instance = new VpnPrefs();
                }
            }
        }
        return instance;
    }

    private void putBooleanPref(String key, boolean b) {
        preferences.edit().putBoolean(key, b).apply();
    }

    private boolean getBooleanPref(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    private void putStringPref(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    private String getStringPref(String key) {
        return preferences.getString(key, "");
    }

    private String getStringPref(String key, String defaultVal) {
        return preferences.getString(key, defaultVal);
    }

    private void putIntPref(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    private int getIntPref(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    private void putLongPref(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * A missing key reads as -1 here, while the two-argument form takes the caller's default.
     */
    private long getLongPref(String key) {
        return preferences.getLong(key, -1);
    }

    private long getLongPref(String key, long def) {
        return preferences.getLong(key, def);
    }

    public void setPingServerTime(long time) {
        putLongPref(pingServerTimeKey, time);
    }

    /**
     * Returns -1 if no ping time was ever stored.
     */
    public long getPingServerTime() {
        return getLongPref(pingServerTimeKey);
    }

    public void setVpnAccount(String value) {
        putStringPref(accountKey, value);
    }

    public String getVpnAccount(String defaultVal) {
        return getStringPref(accountKey, defaultVal);
    }

    public void setVpnPassword(String psw) {
        putStringPref(passwordKey, psw);
    }

    public String getVpnPassword(String defaultVal) {
        return getStringPref(passwordKey, defaultVal);
    }

    public void setCacheServerVersionCode(int versionCode) {
        putIntPref(serverVersionCodeKey, versionCode);
    }

    /**
     * Returns 0 if no server version code was ever cached.
     */
    public int getCacheServerVersionCode() {
        return getIntPref(serverVersionCodeKey, 0);
    }

    public void setUpdateUserInfoTime(long time) {
        putLongPref(userInfoTimeKey, time);
    }

    public long getUpdateUserInfoTime() {
        // Returns -1 if the user info time was never set.
        return getLongPref(userInfoTimeKey);
    }

    public void setNotificationStatus(boolean status) {
        putBooleanPref(notificationStatusKey, status);
    }

    public boolean getNotificationStatus(boolean def) {
        return getBooleanPref(notificationStatusKey, def);
    }

    /**
     * An empty or null name removes the key, so the getter then returns "" through getStringPref's
     * default.
     */
    public void setCustomServerTabName(String name) {
        if (TextUtils.isEmpty(name)) {
            preferences.edit().remove("custom_server_tab_name").apply();
        } else {
            putStringPref("custom_server_tab_name", name);
        }
    }

    public String getCustomServerTabName() {
        return getStringPref("custom_server_tab_name");
    }

    public void setServerListTime(long time) {
        putLongPref("server_list_time", time);
    }

    public long getServerListTime() {
        // Unlike the other stored times, this one defaults to 0 when never set.
        return getLongPref("server_list_time", 0);
    }
}
