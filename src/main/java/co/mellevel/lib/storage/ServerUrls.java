/*
 * Chooses the base URL for API calls and appends the path for each API type. There are two lists:
 * backup endpoints, used first while UserSession reports a logged-in user, and primary endpoints
 * otherwise, with a built-in default when the primary list is empty. An index of -1 means no
 * endpoint has been chosen yet, and the first lookup picks one at random. rotateEndpoint then
 * steps through the list in a cycle. The lists and indexes are static and changed only under the
 * class lock.
 */
package co.mellevel.lib.storage;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.config.ServerListApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerUrls {

    private static Random random = new Random(System.currentTimeMillis());
    private static List<String> endpoints = new ArrayList<>();
    private static List<String> backupEndpoints = new ArrayList<>();
    /**
     * Reset to -1 whenever an entry is added or the list changes size, so a stale index never
     * points past the end.
     */
    private static int endpointIndex = -1;
    private static int backupIndex = -1;

    public enum ApiType {
        ACTIVATE, REMAIN, CONN_RECORD, SERVER_PING, INVITEE_BONUS, INVITER_BONUS, SERVERS_LIST_OPT
    }

    /**
     * The two bonus paths are fixed here, while the other paths come from ServerListApi.
     */
    private static String buildUrl(String apiPrefix, ApiType type) {
        switch (type) {
            case ACTIVATE:
                return apiPrefix + ServerListApi.getActivatePath();
            case CONN_RECORD:
                return apiPrefix + ServerListApi.getConnRecordPath();
            case REMAIN:
                return apiPrefix + ServerListApi.getRemainsPath();
            case SERVER_PING:
                return apiPrefix + ServerListApi.getPingPath();
            case INVITEE_BONUS:
                return apiPrefix + "/service/invitee_bonus/";
            case INVITER_BONUS:
                return apiPrefix + "/service/inviter_bonus/";
            case SERVERS_LIST_OPT:
                return apiPrefix + ServerListApi.getServersListPath();
            default:
                return apiPrefix;
        }
    }

    public static synchronized String getUrl(ApiType type) {
        return buildUrl(getBaseUrl(), type);
    }

    /**
     * Each entry is inserted at the front, so with both primary values configured the list becomes
     * [vpn_sdk_api2, vpn_sdk_api]; null or empty values are skipped.
     */
    public static synchronized void init(Context context) {
        addEndpoint(DeviceInfo.getConfigString(context, "vpn_sdk_api", "https://api.sdkhost.example/abc"));
        addEndpoint(DeviceInfo.getConfigString(context, "vpn_sdk_api2", null));
        addBackupEndpoint(DeviceInfo.getConfigString(context, "vpn_sdk_vip", null));
    }

    /**
     * Replaces the endpoint list; the current index is reset when the size changes.
     *
     * @param list api集合
     */
    static synchronized void setEndpoints(List<String> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // A list of the same size keeps the current index, so the chosen position survives a
        // refresh; any other size forces a new random pick.
        if (list.size() != endpoints.size()) {
            endpointIndex = -1;
        }
        endpoints.clear();
        endpoints.addAll(list);
    }

    public static synchronized void setBackupEndpoints(List<String> apiList) {
        if (apiList == null || apiList.isEmpty()) return;
        if (apiList.size() != backupEndpoints.size()) backupIndex = -1;
        backupEndpoints.clear();
        backupEndpoints.addAll(apiList);
    }

    /**
     * Example: not logged in, primary list [a, b, c], index -1; a random pick of 1 returns b, and
     * later calls keep returning b until rotateEndpoint moves on.
     */
    public static synchronized String getBaseUrl() {
        if (UserSession.isLoggedIn()) {
            String api = getBackupUrl();
            if (!TextUtils.isEmpty(api)) {
                return api;
            }
        }
        if (endpointIndex == -1 || endpoints.isEmpty()) {
            // With no primary endpoints the built-in default is returned and the index stays -1.
            if (endpoints.isEmpty()) return "https://api.sdkhost.example/abc";
            endpointIndex = random.nextInt(endpoints.size());
        }
        return endpoints.get(endpointIndex);
    }

    /**
     * Called only from getBaseUrl, which holds the class lock; it returns null when there is no
     * backup, so the caller falls through to the primary list.
     */
    private static String getBackupUrl() {
        if (backupIndex == -1 || backupEndpoints.isEmpty()) {
            if (backupEndpoints.isEmpty()) return null;
            backupIndex = random.nextInt(backupEndpoints.size());
        }
        return backupEndpoints.get(backupIndex);
    }

    private static synchronized void addEndpoint(String endpoint) {
        if (!TextUtils.isEmpty(endpoint) && !endpoints.contains(endpoint)) {
            endpointIndex = -1;
            endpoints.add(0, endpoint);
        }
    }

    private static synchronized void addBackupEndpoint(String endpoint) {
        if (!TextUtils.isEmpty(endpoint) && !backupEndpoints.contains(endpoint)) {
            backupIndex = -1;
            backupEndpoints.add(0, endpoint);
        }
    }

    /**
     * A logged-in user with backups moves only the backup index. Otherwise the primary index
     * advances and wraps, e.g. with 3 endpoints index 2 becomes 3 and wraps to 0, and from -1 the
     * first rotation selects index 0.
     */
    public static synchronized void rotateEndpoint() {
        if (UserSession.isLoggedIn()) {
            if (rotateBackupEndpoint()) return;
        }

        endpointIndex++;
        if (endpointIndex < endpoints.size()) return;
        endpointIndex = 0;
    }

    /**
     * Runs only under the lock held by rotateEndpoint; it returns false only when there are no
     * backups, so the primary index is then rotated instead.
     */
    private static boolean rotateBackupEndpoint() {
        if (backupEndpoints.isEmpty()) return false;
        backupIndex++;
        if (backupIndex < backupEndpoints.size()) return true;
        backupIndex = 0;
        return true;
    }
}
