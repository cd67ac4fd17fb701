/*
 * Stand-in for the DU ad SDK's set-up (the SDK is not served here): takes the placement ids of
 * its configuration ({"native": [{"pid": ..., "fbids": [...]}]}); only these load ads.
 */
package com.duapps.ad.base;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DuAdNetwork {
    private static final Set<Integer> pids = new HashSet<>();

    public static synchronized void init(Context context, String config) {
        pids.clear();
        try {
            JSONArray placements = new JSONObject(config).getJSONArray("native");
            for (int i = 0; i < placements.length(); i++) {
                pids.add(placements.getJSONObject(i).getInt("pid"));
            }
        } catch (JSONException ignore) {
        }
    }

    public static synchronized boolean isConfigured(int pid) {
        return pids.contains(pid);
    }
}
