/*
 * Holds the current user and server list in static fields and stores the Account as JSON in
 * user.dat. Saving or loading a valid account sets the logged-in flag from the account's VIP
 * status, and ServerUrls reads that flag to prefer backup endpoints. A save can also send the
 * user-info-changed broadcast.
 */
package co.mellevel.lib.storage;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.model.Account;
import co.mellevel.lib.model.ServerGroup;
import co.mellevel.lib.stat.util.JsonConverter;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserSession {

    /**
     * These fields are public and only the volatile ones have defined cross-thread visibility; the
     * list and server fields have no locking here.
     */
    public static volatile Account currentUser;
    public static List<ServerGroup> serverList = new ArrayList<>();
    public static ServerGroup currentServer;
    public static boolean fromCache;
    private static volatile boolean loggedIn = false;

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static boolean hasServers() {
        return serverList != null && serverList.size() > 0;
    }

    public static void saveUser(Context context, Account account) {
        saveUser(context, account, true);
    }

    public static void saveUser(Context context, Account account, boolean needBroadcast) {
        if (account == null) return;
        String dataPath = DeviceInfo.getFilePath(context, "user.dat");
        try {
            // The flag is set before the file is written, so it follows the new account even if
            // the write then fails.
            loggedIn = account.isVip();
            Gson gson = new Gson();
            String json = gson.toJson(account);
            FileUtils.writeString(dataPath, json, "UTF-8");
            if (needBroadcast) {
                // Sent only after the write succeeds, since an exception jumps past it.
                context.sendBroadcast(new Intent(BroadcastActions.getUserInfoChangedAction(context)));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static Account loadUser(Context context) {
        String dataPath = DeviceInfo.getFilePath(context, "user.dat");
        // With no saved file the result is null and the logged-in flag is left as it was.
        if (!new File(dataPath).exists()) {
            return null;
        }
        try {
            String json = FileUtils.readString(dataPath, "UTF-8");
            Account account = JsonConverter.fromJson(json, Account.class);
            // A userId of 0 counts as no saved user, and the flag is again left unchanged.
            if (account == null || account.userId == 0) return null;
            loggedIn = account.isVip();
            return account;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true when the list is null, empty, or has no group marked connected.
     */
    public static boolean noServerConnected() {
        if (serverList == null) return true;
        for (ServerGroup group : serverList) {
            if (group.connected) {
                return false;
            }
        }
        return true;
    }
}
