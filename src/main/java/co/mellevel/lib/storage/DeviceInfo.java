/*
 * Gathers device and network facts, keeps the server list, asks the server for an account and
 * writes the OpenVPN client config. collectInfo fills a shared facts object, and requestAccount
 * copies it, adds per-request fields and posts it, so collectInfo should run first. The server
 * list lives in a memory cache backed by a file in the app's files directory. saveValidServers
 * sorts a list, makes it the session list and saves it through that cache. getAuthToken and
 * prepareVpnConfig read the account from UserSession.currentUser, so it must be set before either
 * is called, and prepareVpnConfig stores the credentials that getUserName and getPassword read
 * back.
 */
package co.mellevel.lib.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.config.ServerListApi;
import co.mellevel.lib.model.Account;
import co.mellevel.lib.model.ObfuscatedPort;
import co.mellevel.lib.model.ServerEntry;
import co.mellevel.lib.model.ServerGroup;
import co.mellevel.lib.net.HttpClient;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.config.ConfigLoader;
import co.mellevel.lib.stat.util.AppVersionUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Device facts, the saved server list, the account request and the OpenVPN client config.
 */
public class DeviceInfo {
    /**
     * File in the app's files directory that holds the serialized server list; loadServers and
     * saveServers both resolve it through getFilePath.
     */
    private static final String SERVERS_FILE = "servers.dat";
    /**
     * Every access locks on this object, because requestAccount may copy it while collectInfo
     * writes. Before collectInfo has run the copy is empty, and only the four per-request fields
     * are sent.
     */
    private static final JSONObject deviceFacts = new JSONObject();
    /** The list last read or written, so the file is read once per reload. */
    private static List<ServerGroup> serverCache;

    /**
     * Prefixes the name with the app's package, e.g. name "START" in package a.b gives
     * "a.b.START".
     */
    public static String getAction(Context context, String name) {
        return context.getPackageName() + "." + name;
    }

    /** Gathers the facts about the device that activation sends. */
    public static void collectInfo() {
        synchronized (deviceFacts) {
            try {
                deviceFacts.put("model", Build.MODEL);
                deviceFacts.put("os_version", Build.VERSION.RELEASE);
                deviceFacts.put("sdk_int", Build.VERSION.SDK_INT);
                deviceFacts.put("language", Locale.getDefault().toString());
                deviceFacts.put("timezone", TimeZone.getDefault().getID());
            } catch (Exception e) {
                // A failed put keeps the keys already stored and skips the rest.
                e.printStackTrace();
            }
        }
    }

    /** Asks the activate API for an account; null when the request or its answer fails. */
    public static Account requestAccount(Context context, String url) {
        try {
            JSONObject data;
            synchronized (deviceFacts) {
                // Copying through toString means the per-request fields below go into a fresh
                // object and never reach the shared facts, and the lock is held only for the copy.
                data = new JSONObject(deviceFacts.toString());
            }
            data.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            data.put("app_package_name", context.getPackageName());
            data.put("app_ver_code", getVersionCode(context));
            data.put("user_country", getCountry(context));
            // post returns the response body, so this call waits for the server; a body that is
            // not a JSON object throws and the method returns null.
            JSONObject obj = new JSONObject(HttpClient.getInstance().post(url, data));
            Account account = ServerListApi.parseAccount(obj);
            // A missing status field counts as 1.
            account.status = obj.optInt("status", 1);
            return account;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * HMAC-SHA256 of the nonce keyed with the account token, in hex; "-" when there is no token.
     */
    public static String getAuthToken(Context context, String nonce) {
        Account account = UserSession.currentUser;
        // With no account or an empty token the method returns "-", the same value as on a crypto
        // failure, so callers see a single marker for no signature.
        if (account == null || TextUtils.isEmpty(account.token)) {
            return "-";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(account.token.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(nonce.getBytes("UTF-8"))) {
                // Two lowercase hex digits per byte, so the 32-byte SHA-256 MAC gives 64
                // characters; Locale.US keeps the digits ASCII.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "-";
        }
    }

    /** A string of the online config, or the default when it is unset. */
    public static String getConfigString(Context context, String key, String defaultValue) {
        String value = ConfigLoader.getString(key);
        // An empty string counts as unset, just like null, so both give the default.
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /** The SIM's country, upper case; "" when unknown. */
    public static String getCountryCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives null, which the next line turns into "".
        String country = manager == null ? null : manager.getSimCountryIso();
        // Locale.US keeps the case change independent of the device language, e.g. "us" becomes
        // "US".
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /** The SIM's country, else the locale's. */
    public static String getCountry(Context context) {
        String country = getCountryCode(context);
        // The SIM country wins; only an empty one falls back to the locale's country, which can
        // itself be empty.
        return country.isEmpty() ? Locale.getDefault().getCountry() : country;
    }

    public static String getFilePath(Context context, String name) {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    public static String getMetaData(Context context, String key, String defaultValue) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Meta-data values can be numbers or booleans, so toString turns any kind into text; a
            // missing bundle or key gives the default.
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? defaultValue : value.toString();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int getVersionCode(Context context) {
        return AppVersionUtils.getVersionCode(context);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reading the active network needs the network-state permission in the manifest; the lint
     * check for it is silenced here.
     */
    @SuppressLint("MissingPermission")
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** "wifi", "mobile", "other", or "none" when offline. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that exists but is not connected counts as offline.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Only Wi-Fi and mobile get their own names; every other connected type reports "other".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /** True when the valid MTU was saved more than the given days ago, or never. */
    public static boolean isMtuValid(Context context, int days) {
        // With days 7 the limit is 7*24*3600 = 604800 in int, then times 1000L gives 604,800,000
        // ms.
        return System.currentTimeMillis() - AppPrefs.getLong(context, "save_valid_mtu_millis") > days * 24 * 3600 * 1000L;
    }

    public static long getTimeStamp(Context context, String key) {
        return AppPrefs.getLong(context, key);
    }

    public static void putLong(Context context, String key, long value) {
        AppPrefs.putLong(context, key, value);
    }

    /** The VPN username that prepareVpnConfig stored. */
    public static String getUserName() {
        // Returns the empty default passed here until prepareVpnConfig has stored an account.
        return VpnPrefs.getInstance().getVpnAccount("");
    }

    /** The VPN password that prepareVpnConfig stored: the connect parameters as JSON. */
    public static String getPassword() {
        return VpnPrefs.getInstance().getVpnPassword("");
    }

    /** Groups of one host share a key. */
    public static String getServerKey(ServerGroup group) {
        // The host alone forms the key, so groups that differ only in their ports share one key.
        return group.host;
    }

    public static String readAsset(Context context, String name) {
        // try-with-resources closes the asset stream; a missing asset or read error gives null
        // instead of throwing.
        try (InputStream in = context.getAssets().open(name)) {
            return FileUtils.readString(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * synchronized together with clearServerCache and saveServers, so the cache field is always
     * read and set under the class lock.
     */
    public static synchronized List<ServerGroup> loadServers(Context context) {
        // The file is read only on the first call, or the first after clearServerCache; later
        // calls are served from memory.
        if (serverCache == null) {
            serverCache = FileUtils.readObjectList(getFilePath(context, SERVERS_FILE));
        }
        // Returns a copy, so a caller can change its list without touching the cache.
        return new ArrayList<>(serverCache);
    }

    public static synchronized void clearServerCache() {
        // Makes the next loadServers read the file again.
        serverCache = null;
    }

    public static synchronized void saveServers(Context context, List<ServerGroup> servers) {
        // Copied so later changes to the caller's list do not reach the cache; the cache is set
        // before the file is written.
        serverCache = new ArrayList<>(servers);
        FileUtils.writeObjectList(getFilePath(context, SERVERS_FILE), serverCache);
    }

    /** Saves the servers that answered the ping and makes them the session's list, sorted. */
    public static void saveValidServers(Context context, List<ServerGroup> servers) {
        List<ServerGroup> sorted = new ArrayList<>(servers);
        // Sorts by ServerGroup's natural order; the caller's list itself stays in its order.
        Collections.sort(sorted);
        // The session gets the sorted list, and saveServers keeps its own copy of it in the cache.
        UserSession.serverList = sorted;
        saveServers(context, sorted);
    }

    /**
     * Writes the OpenVPN client config for the group's entry at index, and stores the credentials
     * that the management thread hands to the client. False without an account or entry.
     */
    public static boolean prepareVpnConfig(Context context, ServerGroup group, int index) {
        Account account = UserSession.currentUser;
        // index must fall within the group's ports, e.g. with 3 ports it may be 0, 1 or 2; 3
        // returns false and nothing is stored.
        if (account == null || group == null || index < 0 || index >= group.getPorts().size()) {
            return false;
        }
        ServerEntry entry = group.getPorts().get(index);
        // The credentials are stored before the file is written, so getUserName and getPassword
        // return them even if the write below fails.
        VpnPrefs.getInstance().setVpnAccount(String.valueOf(account.userId));
        VpnPrefs.getInstance().setVpnPassword(ServerListApi.buildConnectParams(context, account, group, index).toString());

        StringBuilder config = new StringBuilder("client\ndev tun\n");
        // Any protocol other than "tcp", null included, is written as udp.
        config.append("proto ").append("tcp".equals(entry.protocol) ? "tcp-client" : "udp").append('\n');
        // e.g. host h and port 443 give the line "remote h 443".
        config.append("remote ").append(entry.host).append(' ').append(entry.port).append('\n');
        if (entry instanceof ObfuscatedPort) {
            config.append("obscure-key ").append(((ObfuscatedPort) entry).obscureKey).append('\n');
            config.append("control-channel-mtu ").append(((ObfuscatedPort) entry).mtu).append('\n');
        }
        // auth-user-pass without a file, together with management-query-passwords, makes the
        // client ask for the credentials over the management socket.
        config.append("auth-user-pass\n");
        config.append("management ").append(new File(context.getCacheDir(), "mgmtsocket").getAbsolutePath()).append(" unix\n");
        // management-client makes OpenVPN connect out to the unix socket named above, and
        // management-hold keeps it paused until the management side releases it.
        config.append("management-client\nmanagement-query-passwords\nmanagement-hold\n");
        try {
            // Overwrites the config file named by OpenVpnService.CLIENT_CONFIG_FILE in the files
            // directory.
            FileUtils.writeString(getFilePath(context, OpenVpnService.CLIENT_CONFIG_FILE), config.toString(), "UTF-8");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
