/*
 * Runs on a background thread to make sure an account is activated, obtain the VPN server list,
 * ping a filtered subset in batches, save the reachable servers and then broadcast that the list
 * has been refreshed. The list comes from the first source that yields a parsed result: the API, a
 * cached file, a remote config file, or a bundled asset. The static running and fetched flags let
 * other code follow progress, and needsServerRefresh combines them with stored timestamps. Parsing
 * keeps commonConfig between calls as the default port configuration. pingServers fills
 * pingReport, which is posted only after the last round of run ends.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.config.ServerListApi;
import co.mellevel.lib.model.Account;
import co.mellevel.lib.model.ObfuscatedPort;
import co.mellevel.lib.model.ServerEntry;
import co.mellevel.lib.model.ServerGroup;
import co.mellevel.lib.model.ServerPort;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.ConfigLoader;
import co.mellevel.lib.stat.util.DebugLog;
import co.mellevel.lib.storage.ActivationLogger;
import co.mellevel.lib.storage.AppPrefs;
import co.mellevel.lib.storage.BroadcastActions;
import co.mellevel.lib.storage.DeviceInfo;
import co.mellevel.lib.storage.FileUtils;
import co.mellevel.lib.storage.ServerUrls;
import co.mellevel.lib.storage.TaskExecutor;
import co.mellevel.lib.storage.UserSession;
import co.mellevel.lib.storage.VpnPrefs;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListFetcher extends Thread {
    /**
     * Set in start before the thread launches and again in run. It is cleared only when run
     * finishes its final round. Because it is static, start on any instance does nothing while a
     * run is in progress.
     */
    private static volatile boolean running = false;
    /**
     * Becomes true when a run finishes its final round and is not cleared anywhere in this class.
     */
    private static volatile boolean fetched = false;

    private Context appContext;
    private long startMillis;
    /**
     * Allows run to repeat itself once. The second round sees false here and ends normally.
     */
    private boolean firstRound = true;
    /**
     * Taken from the "config" object of the most recently parsed JSON that had one, otherwise
     * loaded from ConfigLoader. Because it persists across parse calls, a later source without
     * "config" reuses the earlier one. Server entries without their own config get their ports
     * from it.
     */
    private JSONObject commonConfig;
    /**
     * Built at the end of pingServers and posted by reportPingResults. It stays null if no ping
     * pass got that far or the build threw.
     */
    private JSONObject pingReport;

    public ServerListFetcher(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static boolean isRunning() {
        return running;
    }

    /** True once a refresh has ended in this process. */
    public static boolean isFetched() {
        return fetched;
    }

    public static boolean needsServerRefresh() {
        // Dates are compared with DateUtils.isToday, which uses the device's local day. For
        // example, a server list saved yesterday with a ping done today still returns true, unless
        // a run is already in progress.
        return !running && (!DateUtils.isToday(VpnPrefs.getInstance().getPingServerTime()) || !DateUtils.isToday(VpnPrefs.getInstance().getServerListTime()));
    }

    @Override
    public synchronized void start() {
        // The guard makes a second call during a run a no-op instead of launching another fetch.
        if (!running) {
            running = true;
            super.start();
        }
    }

    @Override
    public void run() {
        // Set again here because run also re-enters itself directly for the second round,
        // bypassing start.
        running = true;
        DeviceInfo.collectInfo();

        // With no user, activation runs synchronously so fetchServerList can see its outcome. An
        // existing user whose activation is stale is re-activated on the executor, so fetching is
        // not delayed.
        if (UserSession.currentUser == null) {
            activateAccount();
        } else if (ActivateTask.isStale()) {
            TaskExecutor.getInstance().execute(new ActivateTask(appContext, UserSession.currentUser));
        }

        // Reset every round. Every logged duration is measured from this moment, and it is also
        // handed to the API request.
        startMillis = System.currentTimeMillis();
        logEvent("vpn_2_get_server_list_start");

        List<ServerGroup> servers = fetchServerList();

        if (servers != null) {
            logEventWithExtra("vpn_2_get_server_list_succ", "count", String.valueOf(servers.size()));

            // The full list is saved before shuffling and filtering. Only the filtered subset, at
            // most three per server key, is pinged.
            DeviceInfo.saveServers(appContext, servers);
            List<ServerGroup> distinctList = filterUniqueServers(ServerListApi.shuffleServers(servers));
            pingServers(distinctList);
        } else {
            logEvent("vpn_2_get_server_list_fail");
        }

        // Sent whether or not a list was obtained, so listeners are notified on failure as well.
        Intent data = new Intent(BroadcastActions.getServersRefreshedAction(appContext));
        appContext.sendBroadcast(data);

        // The recursive call repeats collectInfo, activation checks, fetching and pinging.
        // reportPingResults therefore runs once, after the second round, with whatever pingReport
        // holds at that point.
        if (firstRound && UserSession.isLoggedIn() && UserSession.noServerConnected()) {
            firstRound = false;
            run();
        } else {
            running = false;
            fetched = true;

            // 上报 hostname 的 tcp/udp ping 到服务端统计
            reportPingResults();
        }
    }

    /**
     * A null account logs a failure. Status -1 broadcasts an illegal_user flag and returns before
     * the success event. Status 0 is logged as invalid. Any other status runs ActivateTask
     * synchronously, but only when the list cache is enabled.
     */
    private void activateAccount() {
        ActivationLogger.logStep(appContext, "vpn_1_active_start");

        String activeUrl = ServerUrls.getUrl(ServerUrls.ApiType.ACTIVATE);
        Account account = DeviceInfo.requestAccount(appContext, activeUrl);

        if (account == null) {
            VpnManager.obtainInstance(appContext).logEvent("vpn_1_active_fail");
            return;
        }

        if (account.status == -1) {
            Intent data = new Intent(BroadcastActions.getActivateAction(appContext));
            data.putExtra("illegal_user", true);
            appContext.sendBroadcast(data);
            return;
        }

        VpnManager.obtainInstance(appContext).logEvent("vpn_1_active_succ");

        if (account.status == 0) {
            VpnManager.obtainInstance(appContext).logEvent("vpn_1_active_invalid");
        } else if (ServerListApi.isCacheEnabled()) {
            new ActivateTask(appContext, account).run();
        }
    }

    private List<ServerGroup> fetchServerList() {
        // A user with status -1 gets an empty valid-server list saved and no fallback sources at
        // all, so run logs a failure.
        if (UserSession.currentUser != null && UserSession.currentUser.status == -1) {
            logEventWithExtra("vpn_2_get_server_list_error", "reason", "Auth Exception");
            DeviceInfo.saveValidServers(appContext, new ArrayList<>());
            return null;
        }

        if (UserSession.currentUser != null) {
            try {
                // The API is tried only when a user exists. Both a thrown exception and a null
                // parse result fall through to the cache.
                String api = ServerUrls.getUrl(ServerUrls.ApiType.SERVERS_LIST_OPT);
                JSONObject json = ServerListApi.fetchServerList(appContext, api, startMillis);
                List<ServerGroup> result = parseServerList(json);

                if (result != null) {
                    logEvent("vpn_2_get_server_list_from_api");
                    // The version code stored here is what loadCachedServerList compares against
                    // the installed app version.
                    VpnPrefs.getInstance().setCacheServerVersionCode(DeviceInfo.getVersionCode(appContext));
                    VpnPrefs.getInstance().setServerListTime(System.currentTimeMillis());
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        List<ServerGroup> result = loadCachedServerList();
        if (result != null) {
            logEvent("vpn_2_get_server_list_from_cache");
            return result;
        }

        // Remote config comes before the bundled asset. Each source logs which one supplied the
        // list.
        result = fetchFirebaseServerList();
        if (result != null) {
            logEvent("vpn_2_get_server_list_from_firebase");
            return result;
        }

        result = loadBundledServerList();
        if (result != null) {
            logEvent("vpn_2_get_server_list_from_apk");
            return result;
        }

        return null;
    }

    private List<ServerGroup> fetchFirebaseServerList() {
        try {
            // Any exception, including a JSON error, returns null so fetchServerList moves on to
            // the bundled asset.
            JSONObject json = ConfigLoader.loadJson(ServerListApi.getServerListOptFileName(), false);
            return parseServerList(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Matches the device country case-insensitively against non-empty entries of the "countries"
     * array. For example, countries ["us","DE"] with device country "de" returns true. A missing
     * config, a missing array or any JSON error gives false.
     */
    private boolean isMandatoryApkCountry() {
        JSONObject json = ConfigLoader.getConfig("mandatory_apk_servers_config");
        if (json != null) {
            try {
                String country = DeviceInfo.getCountry(appContext);
                JSONArray countryArray = json.getJSONArray("countries");
                if (countryArray != null && countryArray.length() > 0) {
                    for (int i = 0; i < countryArray.length(); i++) {
                        String countryFromServer = countryArray.getString(i);
                        if (!TextUtils.isEmpty(countryFromServer) && countryFromServer.equalsIgnoreCase(country)) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
        return false;
    }

    private List<ServerGroup> loadCachedServerList() {
        int cachedVersion = VpnPrefs.getInstance().getCacheServerVersionCode();
        // Skips the cache only after an app update in a listed country. For example, a cached
        // version of 40 with 41 installed and the country listed returns null, so remote config or
        // the bundled asset is used instead.
        if (DeviceInfo.getVersionCode(appContext) > cachedVersion && isMandatoryApkCountry()) {
            return null;
        }

        String path = DeviceInfo.getFilePath(appContext, "server_list_opt.json");
        if (!new File(path).exists()) return null;

        // Throwable is caught, so an unreadable or malformed cache file just returns null.
        try {
            String cached = FileUtils.readString(path, "UTF-8");
            JSONObject json = new JSONObject(cached);
            return parseServerList(json);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private List<ServerGroup> loadBundledServerList() {
        // A null asset string means the last source is unavailable, and fetchServerList then
        // returns null.
        String jsonStr = DeviceInfo.readAsset(appContext, "server_list_opt.json");
        if (jsonStr == null) return null;

        try {
            JSONObject json = new JSONObject(jsonStr);
            return parseServerList(json);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private List<ServerGroup> parseServerList(JSONObject json) throws JSONException {
        // Null input returns null so callers fall through to the next source. A missing "servers"
        // array throws JSONException, which each caller catches. MTU prefs are written before
        // "servers" is read, so they change even when parsing then fails.
        if (json == null) return null;

        if (json.has("config")) {
            commonConfig = json.getJSONObject("config");
        }

        if (commonConfig == null) {
            commonConfig = ConfigLoader.getConfig("common_config.json");
        }

        //解析mtu
        JSONArray mtuArray = json.optJSONArray("all_mtus");
        // The MTU string is stored in reverse order with a trailing comma. For example,
        // [1500,1400,1300] becomes "1300,1400,1500,". valid_mtu takes the first array element,
        // 1500, only when DeviceInfo.isMtuValid(appContext, 2) is true. A missing or empty array
        // sets it to -1.
        if (mtuArray != null && mtuArray.length() != 0) {
            StringBuilder allMtuStr = new StringBuilder();
            for (int i = mtuArray.length() - 1; i >= 0; i--) {
                int mtuItem = mtuArray.optInt(i);
                allMtuStr.append(mtuItem).append(",");
            }
            AppPrefs.putString(appContext, "all_mtus", allMtuStr.toString());
            if (DeviceInfo.isMtuValid(appContext, 2)) {
                AppPrefs.putInt(appContext, "valid_mtu", mtuArray.optInt(0));
                AppPrefs.putLong(appContext, "save_valid_mtu_millis", System.currentTimeMillis());
            }
        } else {
            AppPrefs.putInt(appContext, "valid_mtu", -1);
        }

        //解析运营服务器
        List<ServerGroup> list = parseServers(json.getJSONArray("servers"), ServerType.FREE);

        //解析付费服务器
        if (json.has("vip_servers")) {
            // VIP groups are appended after free ones, so the list order is free, then VIP, then
            // custom.
            list.addAll(parseServers(json.getJSONArray("vip_servers"), ServerType.VIP));
        }

        //解析外村服务器
        String externalSvrTabName = null;
        // Only the first "ext" element is read. A non-empty tag with a non-empty servers array
        // adds CUSTOM groups and uses the tag as the tab name. An empty tag stores an empty name.
        // A tag without servers leaves the name null.
        if (json.has("ext")) {
            JSONArray extArray = json.optJSONArray("ext");
            if (extArray != null && extArray.length() > 0) {
                JSONObject extObj = extArray.optJSONObject(0);
                if (extObj != null) {
                    String tag = extObj.optString("tag");
                    if (!TextUtils.isEmpty(tag)) {
                        if (extObj.has("servers")) {
                            JSONArray serversArray = extObj.optJSONArray("servers");
                            if (serversArray != null && serversArray.length() > 0) {
                                list.addAll(parseServers(serversArray, ServerType.CUSTOM));
                                externalSvrTabName = tag;
                            }
                        }
                    } else {
                        externalSvrTabName = tag;
                    }
                }
            }
        }
        // Written on every successful parse, including null, so it reflects the last list that was
        // parsed.
        VpnPrefs.getInstance().setCustomServerTabName(externalSvrTabName);

        return list;
    }

    /**
     * The "country" and "host" fields are required: getString throws on either, which aborts the
     * whole parse. Load comes from "load" when present, otherwise "server_load", and defaults to
     * 0. VIP and CUSTOM groups are both marked premium.
     */
    private ArrayList<ServerGroup> parseServers(JSONArray array, ServerType serverType) throws JSONException {
        ArrayList<ServerGroup> list = new ArrayList<>();

        if (array.length() == 0) return list;

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);

            ServerGroup serverGroup = new ServerGroup(item.getString("country"));
            serverGroup.host = item.getString("host");
            String key = item.has("load") ? "load" : "server_load";
            serverGroup.load = item.optInt(key);
            serverGroup.city = item.optString("city", "");
            serverGroup.premium = serverType != ServerType.FREE;
            serverGroup.type = serverType;

            if (item.has("config")) {
                parsePorts(serverGroup, item.getJSONObject("config"));
            } else {
                parsePorts(serverGroup, commonConfig);
            }

            list.add(serverGroup);
        }
        return list;
    }

    private void parsePorts(ServerGroup serverGroup, JSONObject config) {
        List<ServerEntry> ports = new ArrayList<>();
        if (config.has("ports")) {
            JSONObject portsConfig = config.optJSONObject("ports");
            JSONArray tcpPorts = portsConfig.optJSONArray("tcp");

            if (tcpPorts != null) {
                for (int i = 0; i < tcpPorts.length(); i++) {
                    ports.add(new ServerPort(serverGroup.host, "tcp", tcpPorts.optInt(i)));
                }
            }

            JSONArray udpPorts = portsConfig.optJSONArray("udp");
            if (udpPorts != null) {
                for (int i = 0; i < udpPorts.length(); i++) {
                    ports.add(new ServerPort(serverGroup.host, "udp", udpPorts.optInt(i)));
                }
            }
        }

        if (config.has("prior_ports")) {
            JSONObject portsConfig = config.optJSONObject("prior_ports");
            String obscureKey = portsConfig.optString("obscure-key");
            int mtu = portsConfig.optInt("control-channel-mtu");

            JSONArray tcpPorts = portsConfig.optJSONArray("tcp");
            if (tcpPorts != null) {
                for (int i = 0; i < tcpPorts.length(); i++) {
                    ports.add(new ObfuscatedPort(obscureKey, mtu, serverGroup.host, "tcp", tcpPorts.optInt(i)));
                }
            }

            JSONArray udpPorts = portsConfig.optJSONArray("udp");
            if (udpPorts != null) {
                for (int i = 0; i < udpPorts.length(); i++) {
                    ports.add(new ObfuscatedPort(obscureKey, mtu, serverGroup.host, "udp", udpPorts.optInt(i)));
                }
            }
        }

        serverGroup.setPorts(ports);
    }

    /**
     * Premium groups are dropped when no one is logged in. Groups are bucketed by server key, and
     * only the first three of each key are kept in input order. For example, five groups with one
     * key keep the first three. The result follows HashMap iteration order, not input order.
     */
    private List<ServerGroup> filterUniqueServers(List<ServerGroup> list) {
        Map<String, List<ServerGroup>> map = new HashMap<>();
        List<ServerGroup> result = new ArrayList<>();

        boolean isLoggedIn = UserSession.isLoggedIn();
        for (ServerGroup serverGroup : list) {
            if (serverGroup.premium && !isLoggedIn) {
                continue;
            }

            String key = DeviceInfo.getServerKey(serverGroup);
            if (!map.containsKey(key)) {
                map.put(key, new ArrayList<>());
            }

            List<ServerGroup> groups = map.get(key);
            if (groups.size() < 3) {
                groups.add(serverGroup);
            }
        }

        for (List<ServerGroup> items : map.values()) {
            result.addAll(items);
        }
        return result;
    }

    /**
     * Adds 500 to every positive pingTime in the session list; zero and negative values stay
     * untouched. It runs before the first batch is merged, so only entries already in the list at
     * that moment are affected.
     */
    private void addPingPenalty() {
        for (ServerGroup node : UserSession.serverList) {
            if (node.pingTime > 0) {
                node.pingTime += 500;
            }
        }
    }

    /**
     * Works on a copy and assigns a new list rather than changing the old one. An empty session
     * list returns unchanged, so nothing is merged into it. A node replaces the first entry with
     * the same host, otherwise it is appended, and the result is sorted by ServerGroup's natural
     * order.
     */
    private void mergeServers(List<ServerGroup> servers) {
        List<ServerGroup> old = new ArrayList<>(UserSession.serverList);
        if (old.isEmpty()) return;

        for (ServerGroup node : servers) {
            boolean found = false;
            for (int i = 0; i < old.size(); i++) {
                ServerGroup existing = old.get(i);
                if (TextUtils.equals(node.host, existing.host)) {
                    old.set(i, node);
                    found = true;
                    break;
                }
            }

            if (!found) {
                old.add(node);
            }
        }

        Collections.sort(old);
        UserSession.serverList = old;
    }

    private void pingServers(List<ServerGroup> list) {
        // Returning here leaves the valid-server list, ping time and pingReport as they were.
        if (list == null || list.size() == 0) return;
        if (!DeviceInfo.isOnline(appContext)) return;

        final long startPingMillis = System.currentTimeMillis();

        int batchSize = 30;
        List<ServerGroup> normalList;
        List<ServerGroup> duplicates = new ArrayList<>();
        // When logged in, every premium group is pinged. Free groups sharing a server key are
        // pinged once, and the extras are set aside as duplicates to copy results from later.
        if (UserSession.isLoggedIn()) {
            normalList = new ArrayList<>();
            List<String> uniqueIds = new ArrayList<>();
            for (ServerGroup group : list) {
                if (group.premium) {
                    normalList.add(group);
                } else {
                    String key = DeviceInfo.getServerKey(group);
                    if (!uniqueIds.contains(key)) {
                        normalList.add(group);
                        uniqueIds.add(key);
                    } else {
                        duplicates.add(group);
                    }
                }
            }

            // The comparator puts premium groups first and, within each kind, higher load first.
            // For example, loads 80 and 30 sort as 80 then 30.
            Collections.sort(normalList, new Comparator<ServerGroup>() {
                @Override
                public int compare(ServerGroup o1, ServerGroup o2) {
                    return compareServers(o1, o2);
                }

                public int compareServers(ServerGroup group1, ServerGroup group2) {
                    if (group1.premium == group2.premium) {
                        if (group1.load > group2.load) {
                            return -1;
                        } else if (group1.load < group2.load) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else if (group1.premium) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });

            // For example, 45 entries give batches of 25. When not logged in, the unsorted list is
            // pinged in batches of 30.
            batchSize = normalList.size() > 40 ? 25 : 20;
        } else {
            normalList = list;
        }

        logEvent("vpn_3_ping_server_list_start");

        for (int i = 0; i < normalList.size(); i += batchSize) {
            int end = i + batchSize;
            if (end > normalList.size()) {
                end = normalList.size();
            }

            VpnServerInfo vpnServerInfo = new VpnServerInfo();
            vpnServerInfo.setServers(normalList.subList(i, end));
            vpnServerInfo.ping();

            // Every batch except the last is merged into the session list so partial results
            // appear early. For example, with 45 entries and batches of 25, entries 0–24 are
            // pinged, penalised and merged, while entries 25–44 are pinged but not merged here.
            if (end < normalList.size()) {

                if (i == 0) {
                    addPingPenalty();
                }

                mergeServers(new ArrayList<>(normalList.subList(i, end)));
            }
        }

        if (!duplicates.isEmpty()) {
            // Each duplicate takes the ports and pingTime of the first pinged group it matches.
            // Duplicates with no match keep their own values.
            for (ServerGroup toCopy : duplicates) {
                for (ServerGroup oldServer : normalList) {
                    if (toCopy.matches(oldServer)) {
                        toCopy.copyPorts(oldServer.getPorts());
                        toCopy.pingTime = oldServer.pingTime;
                        break;
                    }
                }
            }

            normalList.addAll(duplicates);
        }

        List<ServerGroup> valid = new ArrayList<>();
        JSONArray invalidArray = new JSONArray();
        JSONArray validArray = new JSONArray();

        // Validity is checked over the input list. Its objects are the same ones that were pinged
        // or copied into, so a group counts as valid when it has at least one port at this point.
        for (ServerGroup group : list) {
            if (group.getPorts() != null && group.getPorts().size() > 0) {
                valid.add(group);
                validArray.put(group.host);
            } else {
                invalidArray.put(group.host);
            }
        }

        try {
            pingReport = new JSONObject();
            pingReport.put("country", DeviceInfo.getCountry(appContext));
            pingReport.put("network", DeviceInfo.getNetworkType(appContext));
            pingReport.put("valid", validArray);
            pingReport.put("invalid", invalidArray);
        } catch (Exception e) {
            pingReport = null;
        }

        DeviceInfo.saveValidServers(appContext, valid);

        if (valid.size() > 0) {
            long pingMillis = System.currentTimeMillis() - startPingMillis;
            // Elapsed time is reported in whole seconds; for example, 12,800 ms gives "12". The
            // ping timestamp is only stored when at least one server is valid.
            logEventWithExtra("vpn_3_ping_server_list_succ", "pingTime", String.valueOf(pingMillis / 1000));
            VpnPrefs.getInstance().setPingServerTime(System.currentTimeMillis());
        } else {
            logEvent("vpn_3_ping_server_list_fail");
        }
    }

    private void logEvent(String name) {
        logEventWithExtra(name, null, null);
    }

    private void logEventWithExtra(String name, String key, String value) {
        // For example, a round running for 130 seconds logs the timeout event with this event name
        // as its parameter instead of the usual parameters.
        int duration = (int) ((System.currentTimeMillis() - startMillis) / 1000);
        if (duration < 0 || duration > 120) {
            StatAgent.logEventWithParam(appContext, "vpn_4_connect_fail_timeout", name);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
            params.put("is_wifi", DeviceInfo.isWifi(appContext) ? "yes" : "no");
            params.put("country", DeviceInfo.getCountry(appContext));

            // The extra parameter is added only when both key and value are non-null.
            if (key != null && value != null) {
                params.put(key, value);
            }

            StatAgent.logEventWithValue(appContext, name, params, duration);
        }
    }

    private void reportPingResults() {
        // No report is sent when no ping pass built one. Network, URL and JSON errors are printed
        // only when debug logging is on.
        if (pingReport == null) return;

        try {
            HttpClient client = HttpClient.getInstance();
            String url = ServerUrls.getUrl(ServerUrls.ApiType.SERVER_PING);
            client.post(url, pingReport);
        } catch (URISyntaxException e) {
            if (DebugLog.isEnabled()) e.printStackTrace();
        } catch (JSONException e) {
            if (DebugLog.isEnabled()) e.printStackTrace();
        } catch (IOException e) {
            if (DebugLog.isEnabled()) e.printStackTrace();
        }
    }

}
