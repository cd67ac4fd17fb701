/*
 * Parses JSON text into a given class with one shared Gson instance.
 */
package co.mellevel.lib.stat.util;

import com.google.gson.Gson;

public class JsonConverter {
    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
