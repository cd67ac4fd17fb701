/*
 * Static long, int and string accessors for the private "app.prefs" preferences file, opened
 * through the application context; writes use apply, so they are saved in the background.
 */
package co.mellevel.lib.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key) {
        // A key that was never stored reads as 0.
        return getPrefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }
}
