/*
 * Stores string and long settings in a private SharedPreferences file named after the current
 * process, so each process keeps its own file. The short methods use the global app context and
 * that file, while putStringTo, getStringFrom and containsKey take any context and file name.
 * Failures are caught: reads fall back to their default and writes are dropped, with a log line
 * except in containsKey.
 */
package com.calvanor.null_.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPrefs {
    /**
     * 进程名，用于区分不同进程的存储文件
     */
    public static final String processName = Utils.getProcessName(
        ContextHolder.getGlobalAppContext(), android.os.Process.myPid());

    /**
     * SharedPreferences 文件名
     */
    private static final String prefsName = processName + "_ct_default";

    /**
     * 设置 JobService 是否启用。
     *
     * @param enable 是否启用 JobService
     */
    public static void setJobServiceEnabled(boolean enable) {
        // The flag is stored as the text true or false, which isJobServiceEnabled compares
        // against.
        String ret = enable ? "true" : "false";
        putString("JobService", ret);
    }

    /**
     * 判断 JobService 是否启用。
     *
     * @return 如果 JobService 启用，则返回 true；否则返回 false
     */
    public static boolean isJobServiceEnabled() {
        // Example: with nothing stored the default true applies, so the service counts as enabled
        // until false is written; any other text reads as disabled.
        String strJobEnabled = getStringOrDefault("JobService", "true");
        return "true".equals(strJobEnabled);
    }

    public static void setSlotId(String slotId) {
        putString("SLOTID", slotId);
    }

    public static String getSlotId() {
        // Gives the stored slot id, or the fixed fallback when none is saved.
        return getStringOrDefault("SLOTID", "247");
    }

    public static void putString(String key, String value) {
        Context context = ContextHolder.getGlobalAppContext();
        putStringTo(context, prefsName, key, value);
    }

    public static void putStringTo(Context context, String prefsName, String key, String value) {
        try {
            SharedPreferences sharedPreferences =context.getSharedPreferences(prefsName,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(key, value);
            // apply() updates memory at once and writes to disk in the background, so a failure to
            // persist is not reported here.
            edit.apply();
        } catch (Exception e) {
            YeLog.w(e);
        }
    }

    public static String getString(String key) {
        return getStringOrDefault(key, "");
    }

    private static String getStringOrDefault(String key, String defValue) {
        Context context = ContextHolder.getGlobalAppContext();
        return getStringFrom(context, prefsName, key, defValue);
    }

    public static String getStringFrom(Context context, String prefsName, String key, String defValue) {
        // ret starts as the default so an exception from the lookup, such as a ClassCastException
        // for a non-string value, still yields defValue.
        String ret = defValue;

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName,
                    Context.MODE_PRIVATE);
            ret = sharedPreferences.getString(key, defValue);
        } catch (Exception e) {
            YeLog.w(e);
        }

        return ret;
    }

    public static void putLong(String key, long value) {
        Context context = ContextHolder.getGlobalAppContext();

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putLong(key, value);
            edit.apply();
        } catch (Exception e) {
            YeLog.w(e);
        }

    }

    public static long getLong(String key) {
        return getLongFrom(ContextHolder.getGlobalAppContext(), prefsName, key);
    }

    private static long getLongFrom(Context context, String prefsName, String key) {
        // A missing key and any exception both give 0, so callers cannot tell a stored zero from
        // an absent value.
        long defValue = 0L;
        long ret = 0L;

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            ret = sharedPreferences.getLong(key, defValue);
        } catch (Exception e) {
            YeLog.w(e);
        }

        return ret;
    }

    public static boolean containsKey(Context context, String prefsName, String key) {
        boolean ret = false;

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // Exceptions are swallowed without logging and report the key as absent.
            ret = sharedPreferences.contains(key);
        } catch (Exception e) {
        }

        return ret;
    }
}
