/*
 * Static helpers for the VPN server backend. fetchServerList posts app and user details with a
 * nonce-based auth token and caches the JSON reply in a file. The other methods parse account
 * data, score servers by load, judge VIP expiry, assemble connection parameters and shuffle server
 * groups. The path and file-name getters hold the fixed endpoint suffixes and the cache file name.
 */
package co.mellevel.lib.config;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.net.HttpClient;
import co.mellevel.lib.storage.ActivationLogger;
import co.mellevel.lib.storage.DeviceInfo;
import co.mellevel.lib.storage.FileUtils;
import co.mellevel.lib.storage.ServerUrls;
import co.mellevel.lib.storage.UserSession;
import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.ServerEntry;
import co.mellevel.lib.model.ServerGroup;
import co.mellevel.lib.model.Account;
import co.mellevel.lib.stat.StatAgent;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础配置类，用于配置请求Vpn相关数据的接口地址，以及一些常规老版本配置功能
 */
public class ServerListApi {

    public static JSONObject fetchServerList(Context context, String api, long startTime) {
        try {
            JSONObject data = new JSONObject();
            // The same nonce goes into the request body and into getAuthToken, so the header token
            // and the body stay paired.
            String nonce = String.valueOf(new SecureRandom().nextInt(10000000));

            String country = DeviceInfo.getCountryCode(context);

            data.put("user_id", UserSession.currentUser.userId);
            data.put("app_package_name", context.getPackageName());
            data.put("app_ver_code", DeviceInfo.getVersionCode(context));
            data.put("app_ver_name", DeviceInfo.getVersionName(context));
            data.put("nonce", nonce);
            // Only a two-letter code is sent as the country; anything else, including null,
            // becomes "default".
            if (country != null && country.length() == 2) {
                data.put("user_country", country);
            } else {
                data.put("user_country", "default");
            }

            String hash = DeviceInfo.getAuthToken(context, nonce);
            // A "-" token stops the request before any network call and returns null.
            if ("-".equals(hash)) {
                return null;
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", hash);
            headers.put("Accept-Encoding", "gzip");

            String content = HttpClient.getInstance().post(api, headers, data);
            if (TextUtils.isEmpty(content)) {
                return null;
            }

            JSONObject server_lst_opt = new JSONObject(content);
            // The reply is written to the cache file before it is returned; if the write throws,
            // the generic catch below turns the call into null even though the reply parsed.
            FileUtils.writeString(DeviceInfo.getFilePath(context, getServerListOptFileName()), server_lst_opt.toString(), "UTF-8");
            return server_lst_opt;

        } catch (AuthException e) {
            ActivationLogger.logStepWithElapsed(context, "vpn_2_get_server_list_error", "reason", "Auth Exception", startTime);
            DeviceInfo.saveServers(context, new ArrayList<>());
            // On an auth failure the saved servers are cleared and an empty object is returned
            // instead of null, so callers can tell this case apart from network or parse failures.
            return new JSONObject();

        } catch (Throwable e) {
            e.printStackTrace();
            Map<String, String> params = new HashMap<>();
            params.put("exception", e.getMessage());
            params.put("country", DeviceInfo.getCountry(context));
            params.put("url", ServerUrls.getUrl(ServerUrls.ApiType.SERVERS_LIST_OPT));
            // Other failures are reported as a stat event with the message, country and endpoint,
            // and the method then returns null.
            StatAgent.logEventWithParams(context, "vpn_x_server_api_exception", params);
        }

        return null;
    }

    /**
     * parse account info
     */
    public static Account parseAccount(JSONObject obj) throws JSONException {
        // All three keys are required, because org.json's getString and getInt throw JSONException
        // when one is missing, and the exception propagates to the caller.
        Account account = new Account();

        account.token = obj.getString("token");
        account.activatedAt = obj.getString("activated_at");
        account.userId = obj.getInt("user_id");

        return account;
    }

    /**
     * 根据负载values计算权重
     */
    public static int calcServerWeight(int values, int weight) {
        if (weight <= 0) {
            return 0;
        }

        // Load is capped at 500, so ratio runs from 1 at zero load down to 0 at 500 or more.
        // Example: values 250 and weight 1000 give ratio 0.5, g = 1000 × 1.5 = 1500, result 3000 −
        // 1500 = 1500. Values 0 and weight 1000 give g = 3000, which is not below 3000, so the
        // result is 1.
        float ratio = (float) (500 - Math.min(500, values)) / 500;
        int g = (int) (weight * (1f + 2 * ratio * ratio));
        return g < 3000 ? 3000 - g : 1;
    }

    /**
     * check wheather the vip is activate
     */
    public static boolean isVipActive(VipInfo vip) {
        if (vip.getRemainTime() > 0) {
            return true;
        } else if (vip.isAutoRenewing()) {
            // Auto-renewing VIPs count as active until two days, in milliseconds, past the expiry
            // time, compared against the request time rather than the device clock.
            return vip.getExpireTime() + 1000 * 60 * 60 * 24 * 2 > vip.getRequestTime();
        } else {
            return vip.getExpireTime() > vip.getRequestTime();
        }
    }

    /**
     * Uses the same expiry rule as isVipActive but ignores remaining time, so a positive remain
     * time alone does not make this true.
     */
    public static boolean hasValidExpiry(VipInfo vip) {
        if (vip.isAutoRenewing()) {
            return vip.getExpireTime() + 1000 * 60 * 60 * 24 * 2 > vip.getRequestTime();
        } else {
            return vip.getExpireTime() > vip.getRequestTime();
        }
    }

    public static JSONObject buildConnectParams(Context context, Account account, ServerGroup group, int index) {
        JSONObject obj = new JSONObject();

        try {
            // index must be valid for group.getPorts(). Any exception is caught below, and the
            // object is returned holding only the keys put before the failure.
            ServerEntry serverEntry = group.getPorts().get(index);

            obj.put("token", account.token);
            obj.put("user_id", account.userId);
            obj.put("is_vip", String.valueOf(account.isVip()));
            obj.put("user_country", DeviceInfo.getCountry(context));
            obj.put("host", group.host);
            obj.put("protocal", serverEntry.protocol);
            obj.put("port", serverEntry.port);
            obj.put("isWifi", DeviceInfo.isWifi(context));
            obj.put("version_name", DeviceInfo.getVersionName(context));
            obj.put("channel_name", DeviceInfo.getMetaData(context, "UMENG_CHANNEL", "DEFAULT"));
            obj.put("system_language", Locale.getDefault().toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return obj;
    }

    public static List<ServerGroup> shuffleServers(List<ServerGroup> groups) {
        // Shuffles the given list in place with a time-based seed and returns that same list.
        Collections.shuffle(groups, new Random(System.currentTimeMillis()));

        return groups;
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    /* vpn serverUrls path */
    public static String getServersListPath() {
        return "/v2/query/servers_list/";
    }

    public static String getPingPath() {
        return "/service/ping/";
    }

    public static String getRemainsPath() {
        return "/v4/query/data/remains/";
    }

    public static String getActivatePath() {
        return "/v2/activate/";
    }

    public static String getConnRecordPath() {
        return "/service/conn_record/";
    }


    public static String getServerListOptFileName() {
        return "server_list_opt.json";
    }

}
