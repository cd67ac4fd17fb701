/*
 * Fetches the current user's VIP info. It posts the user id and a fresh nonce to the remains API,
 * with an X-Auth-Token header that DeviceInfo derives from that same nonce. The answer is parsed
 * into VipInfo and stored on the account. Two static flags are shared by every instance: one marks
 * a run in progress, the other that an answer has arrived in this process.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.model.Account;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.stat.util.JsonConverter;
import co.mellevel.lib.storage.DeviceInfo;
import co.mellevel.lib.storage.ServerUrls;
import co.mellevel.lib.storage.UserSession;
import co.mellevel.lib.storage.VpnPrefs;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the remains API for the user's VIP info, keeps it on the user, saves the user and so
 * broadcasts user_info_changed.
 */
public class UserInfoApi implements Runnable {
    /**
     * Set for the span of one run and cleared in finally, even when the request fails.
     */
    private static volatile boolean requesting = false;
    /**
     * Never cleared once set.
     */
    private static volatile boolean requested = false;

    private final Context context;

    public UserInfoApi(Context context) {
        this.context = context.getApplicationContext();
    }

    public static boolean isRequesting() {
        return requesting;
    }

    /** True once a request has been answered in this process. */
    public static boolean isRequested() {
        return requested;
    }

    @Override
    public void run() {
        Account account = UserSession.currentUser;
        // With no user, or a run already in progress, it returns without touching either flag.
        if (account == null || requesting) {
            return;
        }
        requesting = true;
        try {
            // The nonce is a decimal number from 0 to 9,999,999, new for each request.
            String nonce = String.valueOf(new SecureRandom().nextInt(10000000));
            JSONObject data = new JSONObject();
            data.put("user_id", account.userId);
            data.put("nonce", nonce);
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", DeviceInfo.getAuthToken(context, nonce));
            String content = HttpClient.getInstance().post(ServerUrls.getUrl(ServerUrls.ApiType.REMAIN), headers, data);
            // An empty body leaves the old VIP info, the update time and the requested flag as
            // they were.
            if (!TextUtils.isEmpty(content)) {
                account.setVipInfo(JsonConverter.fromJson(content, VipInfo.class));
                VpnPrefs.getInstance().setUpdateUserInfoTime(System.currentTimeMillis());
                UserSession.saveUser(context, account);
                requested = true;
            }
        } catch (Exception e) {
            // Any failure, AuthException included, is only printed, and requested keeps its value.
            e.printStackTrace();
        } finally {
            requesting = false;
        }
    }
}
