/*
 * Wraps one private SharedPreferences file in a process-wide singleton and exposes typed getters
 * and setters for app flags, a connection counter and the state of a promotion. Every write goes
 * through apply(), so the in-memory value changes at once and the disk write happens in the
 * background. The promotion show count is stored under a key equal to the current promotion name,
 * so setPromotionName must run before that count is read or written, and switching to a new name
 * drops the old counter.
 */
package com.velvovia.vpn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class AppPrefs {
    private static AppPrefs instance;
    private SharedPreferences prefs;

    private final String connectedCount = "connected_count";
    private final String connectWhenVpnStarts = "connect_when_vpn_starts";
    private final String shownReauthorityDialog = "is_shown_reauthority_dialog";
    private final String vipGuideShow = "key_vip_guide_show";

    /**
     * Keeps the application context, so the singleton does not hold on to whichever Activity or
     * Service called first.
     */
    private AppPrefs(Context context) {
        prefs = context.getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking: only the first call creates the instance, and the context passed by
     * later calls is ignored.
     */
    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (AppPrefs.class) {
                if (instance == null) {
                    instance = new AppPrefs(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * A key that was never written reads as false.
     */
    private boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    private boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }


    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * A missing key reads as "", which TextUtils.isEmpty treats the same as a cleared value.
     */
    private String getString(String key) {
        return prefs.getString(key, "");
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void setShownReauthorityDialog(boolean b) {
        putBoolean(shownReauthorityDialog, b);
    }

    public boolean isShownReauthorityDialog() {
        return getBoolean(shownReauthorityDialog);
    }

    public void setConnectWhenVpnStarts(boolean b){
        putBoolean(connectWhenVpnStarts, b);
    }

    /**
     * The caller's default applies only until setConnectWhenVpnStarts has stored a value.
     */
    public boolean isConnectWhenVpnStarts(boolean defValue){
        return getBoolean(connectWhenVpnStarts, defValue);
    }

    public int getConnectedCount() {
        return getInt(connectedCount, 0);
    }

    public void setConnectedCount(int count) {
        putInt(connectedCount, count);
    }

    public void setVipGuideShow(boolean show) {
        putBoolean(vipGuideShow, show);
    }

    public void setPromotionName(String promotionName) {
        if (TextUtils.isEmpty(promotionName)) {
            // An empty or null name clears the stored name, so later show counts fall back to the
            // fixed key.
            prefs.edit().remove("key_promotion_name").apply();
        } else {
            String oldPromotionName = getString("key_promotion_name");

            // Removing the counter stored under the old name means a new promotion starts from
            // zero shows; setting the same name again keeps its count.
            if (!TextUtils.isEmpty(oldPromotionName) && !TextUtils.equals(oldPromotionName, promotionName)) {
                prefs.edit().remove(oldPromotionName).apply();
            }

            putString("key_promotion_name", promotionName);
        }
    }

    public void setPromotionShowTimes(int times) {
        // The key is the stored promotion name, e.g. a promotion named "summer" keeps its count
        // under "summer", or the fixed fallback key when no name is stored.
        putInt(prefs.getString("key_promotion_name", "key_promotion_show_times"), times);
    }

    public int getPromotionShowTimes() {
        return getInt(prefs.getString("key_promotion_name", "key_promotion_show_times"), 0);
    }

    public void setShowPromotionTimestamp(long timestamp) {
        putLong("key_show_promotion_timestamp", timestamp);
    }

    public long getShowPromotionTimestamp() {
        // 0 until a show has been recorded, which makes the one-day check in shouldShowPromotion
        // pass.
        return prefs.getLong("key_show_promotion_timestamp", 0L);
    }
}
