/*
 * Singleton that loads and sorts the server group list, turns connect requests into a running
 * OpenVpnService for one entry of one group, and relays the service's status and traffic
 * broadcasts to VpnListener objects. A connect made while the list is loading or empty waits in
 * connectPending until reloadServers or the servers-refreshed broadcast calls startVpn. startVpn
 * resolves a group, checks VPN consent, picks an entry index and starts the service under a
 * timeout check. On each disconnected status, tryNextServer schedules a retry on the next entry or
 * on a fallback group if a listener approves. Listener callbacks are posted to the constructor's
 * handler.
 */
package co.mellevel.lib;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.model.ServerEntry;
import co.mellevel.lib.model.ServerGroup;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.net.ConnectionRecord;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.net.UserInfoApi;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.ConfigLoader;
import co.mellevel.lib.storage.ActivationLogger;
import co.mellevel.lib.storage.BroadcastActions;
import co.mellevel.lib.storage.DeviceInfo;
import co.mellevel.lib.storage.ServerUrls;
import co.mellevel.lib.storage.TaskExecutor;
import co.mellevel.lib.storage.UserSession;
import co.mellevel.lib.storage.VpnPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * VPN 连接管理器
 */
public class VpnManager {

    /**
     * The constructor keeps only the application context, so this static reference does not hold
     * on to an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static VpnManager instance;
    /**
     * Guards listener additions and removals and the connecting and error notification loops.
     */
    private static final Object lock = new Object();

    private Context appContext;
    private Handler handler;
    private StatusReceiver statusReceiver;
    private TrafficReceiver trafficReceiver;
    private List<VpnListener> listeners;
    /**
     * True from startConnect until a connected status or disconnect(); ReconnectTask and
     * tryNextServer do nothing while it is false.
     */
    private boolean connecting = false;
    /**
     * Set when a connect arrives during loading or with an empty list; startVpn and ErrorTask
     * clear it.
     */
    private boolean connectPending;
    /**
     * Wall-clock start of the latest service launch; zero means no launch yet, which
     * isConnectTimedOut treats as not timed out.
     */
    private long vpnStartTime;
    private ServerGroup currentServer;
    /**
     * Position in currentServer.getPorts() of the entry being tried; passed to prepareVpnConfig
     * and to each ConnectionRecord.
     */
    private int serverIndex;
    /**
     * 20000 after the constructor's setTimeoutSeconds(20).
     */
    private long timeoutMs;
    /**
     * Set by disconnect() and cleared by startConnect; while true, startVpn and tryNextServer
     * return early and the timeout and traffic checks stop the service.
     */
    private boolean userStopped;
    private String profileName;

    /**
     * Decides which groups isServerEligible accepts; it stays null until reloadServers sets it.
     */
    private ServerType serverType;
    /**
     * Login state as last seen; ActionReceiver compares it with the current state to detect a
     * login or logout.
     */
    private boolean unifiedMode;
    /**
     * When false, findNextServer only moves between groups for which isSameGroup is true.
     */
    private boolean autoSelect = true;

    /**
     * Starts true, so connect requests made before the first reload completes are parked.
     */
    private volatile boolean loading = true;
    /**
     * Set by clearVipState(true) so the next disconnected status skips failure logging; every
     * disconnected status resets it.
     */
    private volatile boolean serverSwitching = false;


    /** 构造器 */
    private VpnManager(Context context) {
        this.appContext = context.getApplicationContext();
        // The no-argument Handler binds to the calling thread's Looper, so the first getInstance
        // call must come from a thread that has one; every listener notification runs there.
        this.handler = new Handler();
        this.listeners = new ArrayList<>();

        VpnPrefs.init(appContext);
        // Sets timeoutMs to 20 * 1000 = 20000.
        setTimeoutSeconds(20);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.getUserInfoChangedAction(appContext));
        filter.addAction(BroadcastActions.getServersRefreshedAction(appContext));
        filter.addAction(BroadcastActions.getTimerTaskAction(appContext));
        // Registered once and kept for the lifetime of the singleton.
        appContext.registerReceiver(new ActionReceiver(), filter);
    }

    /**
     * Loads, reclassifies and sorts the stored server groups on a worker thread, then starts any
     * parked connect and checks whether the list needs fetching.
     */
    public void reloadServers() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            //如果当前执行过程不在非UI线程，则切换
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Re-entered from the executor, where the Looper check fails and the loading
                    // branch runs.
                    reloadServers();
                }
            });
        } else {
            // Parks connect requests until the new list is sorted.
            loading = true;
            //init the server urls first
            ServerUrls.init(appContext);
            // Logged-in users get UNIFIED eligibility, everyone else FREE.
            unifiedMode = UserSession.isLoggedIn();
            serverType = unifiedMode ? ServerType.UNIFIED : ServerType.FREE;
            UserSession.serverList = DeviceInfo.loadServers(appContext);
            // Free groups flagged premium become VIP, so the VIP case of isServerEligible matches
            // them by type.
            for (ServerGroup group : UserSession.serverList) {
                if (group.type == ServerType.FREE && group.premium) {
                    group.type = ServerType.VIP;
                }
            }
            //排序
            Collections.sort(UserSession.serverList);
            // Cleared only after the list is sorted, so a connect request never sees a partly
            // ordered list. Under the same monitor as startConnect's check, so a connect parked
            // before this is seen below and one requested after it starts the VPN itself.
            synchronized (this) {
                loading = false;
            }

            DeviceInfo.clearServerCache();

            // Read after loading is cleared; -1 means no particular entry, so the group's first
            // entry is used.
            if (connectPending) {
                //如果用户已触发某种连接请求，则直接连接服务器
                startVpn(-1);
            }
            //对服务器进行刷新或检查
            prepareAndFetch();
        }
    }

    /**
     * Read without the monitor; the field is volatile, so the latest value is seen.
     */
    public boolean getLoading() {
        return this.loading;
    }

    /**
     * 获取 VPN 管理器唯一实例
     *
     * @return VPN 管理器
     */
    public static VpnManager getInstance(Context context) {
        // The context argument matters only on the first call; later calls return the existing
        // manager.
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {
                    instance = new VpnManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 获取 VPN 管理器唯一实例
     *
     * @return VPN 管理器
     */
    public static VpnManager obtainInstance(Context context) {
        // Same result as getInstance: builds the manager if absent, then returns it.
        if (instance == null) {
            getInstance(context);
        }
        return instance;
    }

    public ServerGroup getCurrentServer() {
        return currentServer;
    }

    /**
     * 添加监听器
     *
     * @param listener VPN 状态及流量监听器
     */
    public void addListener(VpnListener listener) {
        // Null is ignored; the same listener can be added twice and is then notified twice.
        if (listener != null) {
            synchronized (lock) {
                listeners.add(listener);
            }
        }
    }

    /**
     * 移除监听器
     *
     * @param listener VPN 状态及流量监听器
     * @return 是否成功移除
     */
    public boolean removeListener(VpnListener listener) {
        // Returns false for null or an unknown listener; only the first occurrence is removed.
        if (listener == null) {
            return false;
        }
        synchronized (lock) {
            return listeners.remove(listener);
        }
    }

    /**
     * 准备及重取服务器列表
     */
    private void prepareAndFetch() {
        // Offline it does nothing, so a parked connect stays pending until a later reload or
        // refresh broadcast.
        if (!DeviceInfo.isOnline(appContext)) {
            return;
        }

        // With a list already present, listeners get onPrepare right away.
        if (UserSession.hasServers()) {
            handler.post(new PreparePostTask());
        }

        // A fetch starts only if none is running and one is due. On the UI thread the fetcher gets
        // its own thread; otherwise run() executes on the caller's thread, so reloadServers blocks
        // until it returns.
        if (!ServerListFetcher.isRunning()
                && ServerListFetcher.needsServerRefresh()) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                new ServerListFetcher(appContext).start();
            } else {
                new ServerListFetcher(appContext).run();
            }
        }
    }

    /**
     * 连接 VPN
     */
    public void connect() {
        // With no target group, resolveServer falls through to findNextServer(null), which picks
        // the first eligible group.
        startConnect(null, -1);
    }

    /**
     * 连接 VPN 到指定服务器组
     * @param server 服务器组
     */
    public void connectTo(ServerGroup server) {
        startConnect(server, -1);
    }

    /**
     * 开始连接
     * @param server 服务器组
     * @param serverId 指定连接服务器ID
     */
    public void startConnect(ServerGroup server, int serverId) {
        // disconnect() resets this stored timestamp to 0.
        DeviceInfo.putLong(appContext, "connect_time_stamp", System.currentTimeMillis());

        connecting = true;
        userStopped = false;
        // The requested group, possibly null; resolveServer later swaps it for the list's group
        // with the same host.
        currentServer = server;

        // Both receivers are registered on the first connect and kept afterwards.
        if (statusReceiver == null) {
            statusReceiver = new StatusReceiver();
            appContext.registerReceiver(statusReceiver, new IntentFilter(BroadcastActions.getStatusAction(appContext)));
        }
        if (trafficReceiver == null) {
            trafficReceiver = new TrafficReceiver();
            appContext.registerReceiver(trafficReceiver, new IntentFilter(BroadcastActions.getTrafficAction(appContext)));
        }

        // Same monitor as reloadServers' clearing of loading, so a request is either parked before
        // the flag clears or sees the sorted list.
        synchronized (this) {
            if (loading) {
                connectPending = true;
            } else if (!UserSession.hasServers()) {
                // Empty list: park the request and fetch; the servers-refreshed broadcast resumes
                // it.
                connectPending = true;
                prepareAndFetch();
            } else {
                startVpn(serverId);
            }
        }
    }

    /**
     * 断开 VPN
     */
    public void disconnect() {
        // Zeroes the timestamp startConnect stored.
        DeviceInfo.putLong(appContext, "connect_time_stamp", 0L);

        OpenVpnService.stopVpnService();
        // From here on, tryNextServer refuses retries and StatusReceiver logs a later disconnect
        // as a shut_down only under its time rule.
        userStopped = true;
        connecting = false;
    }

    /**
     * 检查 VPN 是否已连接
     *
     * @return 是否已连接 VPN
     */
    public boolean isConnected() {
        return OpenVpnService.isConnected();
    }

    /**
     * 设置 VPN 超时时间
     *
     * @param seconds 超时时间（秒）
     */
    private void setTimeoutSeconds(int seconds) {
        timeoutMs = seconds * 1000;
    }

    /**
     * 设置 VPN 会话名称
     *
     * @param name 会话名称
     */
    public void setSessionName(String name) {
        OpenVpnService.setVpnSessionName(name);
    }

    /**
     * 设置 VPN 服务配置信令
     *
     * @param intent 配置信令
     */
    public void setConfigIntent(PendingIntent intent) {
        OpenVpnService.setConfigIntent(intent);
    }

    public boolean getAutoSelect() {
        return autoSelect;
    }

    /**
     * Takes effect on the next findNextServer call; an ongoing attempt is not changed.
     */
    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    /**
     * 设置 VPN 配置文件名称
     *
     * @param name 配置文件名称
     */
    public void setProfileName(String name) {
        profileName = name;
    }

    /**
     * 设置管理的服务器类型
     *
     * @param type {@link ServerType}
     */
    public void setServerType(ServerType type) {
        // Affects only later eligibility checks; reloadServers and ActionReceiver overwrite it.
        serverType = type;
    }

    /**
     * 获取管理的服务器类型
     *
     * @return {@link ServerType}
     */
    public ServerType getServerType() {
        return serverType;
    }

    /**
     * 获取 VPN 配置文件名称
     *
     * @return 配置文件名称
     */
    public String getProfileName() {
        return profileName;
    }

    /**
     * 开始 VPN 连接
     */
    private void startVpn(int serverId) {
        // Cleared first, so every early return below drops the parked request.
        connectPending = false;

        //如果用户本地连接已停止，则返回
        if (userStopped) {
            return;
        }

        //如果VPN服务已连接，则返回
        if (OpenVpnService.isRunning()) {
            return;
        }

        //获取可连接服务器
        currentServer = resolveServer();
        if (currentServer == null) {
            handler.post(new ErrorTask(2));
            return;
        }

        // VpnService.prepare returns a consent Intent when the user has not yet allowed this app;
        // the listeners receive it through PrepareTask, and because connectPending is already
        // cleared, nothing in this class retries after consent.
        try {
            //判断设备是否有权连接VPN服务
            if (VpnService.prepare(appContext) != null) {
                //VPN服务权限未准备好
                handler.post(new PrepareTask());

                // Exits before serverIndex or the service is touched.
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            //VPN服务权限无法使用
            handler.post(new ErrorTask(4));

            return;
        }

        // Defaults to the first entry. The loop does not break, so with several matches the last
        // wins; e.g. entry ids 7, 9, 12 with serverId 9 give index 1, and an absent id leaves 0.
        serverIndex = 0;
        //查找指定服务器ID在服务器组中的位置
        if (serverId != -1) {
            List<ServerEntry> servers = currentServer.getPorts();
            for (int index = 0; index < servers.size(); index++) {
                ServerEntry entry = servers.get(index);
                if (entry.id == serverId) {
                    serverIndex = index;
                }
            }
        }

        // On failure startVpnService has already posted its own error.
        if (startVpnService()) {
            //开始发起VPN连接
            handler.post(new ConnectStartTask());
        }
    }

    /**
     * Picks, in order: the session's current group if its host matches the request, the list's
     * group with the request's host, or findNextServer's choice, which for a null request is the
     * first eligible group.
     */
    private ServerGroup resolveServer() {
        if (currentServer != null
                && UserSession.currentServer != null
                && TextUtils.equals(UserSession.currentServer.host, currentServer.host)) {
            return UserSession.currentServer;
        }

        List<ServerGroup> serverList = UserSession.serverList;
        // An empty or missing list gives null, reported by startVpn as error 2.
        if (serverList == null || serverList.isEmpty()) {
            return null;
        }

        if (currentServer != null) {
            for (ServerGroup server : serverList) {
                if (TextUtils.equals(server.host, currentServer.host)) {
                    return server;
                }
            }
        }

        return findNextServer(currentServer);
    }

    /**
     * Gives the group after currentServer, or null when there is no current group or its host
     * equals the session's current group; null ends retrying in tryNextServer.
     */
    private ServerGroup findFallbackServer() {
        List<ServerGroup> serverList = UserSession.serverList;
        if (serverList == null || serverList.isEmpty()) {
            return null;
        }

        if (currentServer != null && (UserSession.currentServer == null
                || !TextUtils.equals(currentServer.host, UserSession.currentServer.host))) {
            return findNextServer(currentServer);
        }

        return null;
    }

    /**
     * Three modes. Manual selection stays inside the group's family; a null group, or a free group
     * while the type is not FREE, restarts from the first eligible group; otherwise the search
     * moves forward from the group's list position.
     */
    public ServerGroup findNextServer(ServerGroup group) {
        //获取可连接服务器
        List<ServerGroup> serverList = UserSession.serverList;
        if (serverList == null || serverList.size() <= 0) {
            return null;
        }

        // Returns the first same-family group after the one sharing the group's host, else the
        // family's first group; e.g. family hosts A, B, C: B gives C, C wraps to A. No family
        // member gives null.
        if (!autoSelect && group != null) {
            boolean available = false;
            for (ServerGroup serverGroup : serverList) {
                if (serverGroup.isSameGroup(group)) {
                    if (available) {
                        return serverGroup;
                    }

                    if (TextUtils.equals(serverGroup.host, group.host)) {
                        available = true;
                    }
                }
            }

            for (ServerGroup serverGroup : serverList) {
                if (serverGroup.isSameGroup(group)) {
                    return serverGroup;
                }
            }
        } else if (group == null || group.type == ServerType.FREE && serverType != ServerType.FREE) {
            // Takes the first group that isServerEligible accepts.
            for (ServerGroup serverGroup : serverList) {
                if (isServerEligible(serverGroup)) {
                    return serverGroup;
                }
            }

            // Nothing eligible but logged in: the type falls back to FREE (unless a fetch is
            // running) and the list head is returned regardless of eligibility; logged out falls
            // through to null.
            if (UserSession.isLoggedIn()) {
                if (!ServerListFetcher.isRunning()) {
                    setServerType(ServerType.FREE);
                }
                return serverList.get(0);
            }
        } else {
            // Position found by list equality. The last group wraps to the first eligible one and
            // triggers a fetch; any other position scans forward only, e.g. [G0, G1, G2] from G1
            // gives G2 if eligible, else null.
            int index = serverList.indexOf(group);
            if (index != -1) {
                if (index + 1 >= serverList.size()) {
                    ServerGroup serverGroup = null;
                    for (ServerGroup innerGroup : serverList) {
                        if (isServerEligible(innerGroup)) {
                            serverGroup = innerGroup;
                            break;
                        }
                    }

                    if (!ServerListFetcher.isRunning()) {
                        TaskExecutor.getInstance().execute(new ServerListFetcher(appContext));
                    }
                    return serverGroup;
                } else {
                    for (int i = index + 1; i < serverList.size(); i++) {
                        ServerGroup serverGroup = serverList.get(i);
                        if (isServerEligible(serverGroup)) {
                            return serverGroup;
                        }
                    }
                }
            } else {
                // A group absent from the list restarts at the first eligible group.
                for (ServerGroup serverGroup : serverList) {
                    if (isServerEligible(serverGroup)) {
                        return serverGroup;
                    }
                }
            }
        }

        return null;
    }

    /**
     * FREE accepts any group not flagged premium, disabled or not; VIP and CUSTOM need an enabled
     * group of that exact type; UNIFIED needs an enabled premium group.
     */
    private boolean isServerEligible(ServerGroup server) {
        switch (serverType) {
            case FREE:
                return !server.premium; //免费服务器
            case CUSTOM:
            case VIP:
                //付费或自定义用户开放服务器
                return !server.isDisabled() && server.type == serverType;
            case UNIFIED:
                //登录用户开放服务器
                return !server.isDisabled() && server.premium;
            default:
                return false;
        }
    }

    /**
     * 开启 VPN 服务
     */
    private boolean startVpnService() {
        // Shared by startVpn and ReconnectTask; it launches whatever currentServer and serverIndex
        // hold now.
        try {
            // Drops the previous attempt's timeout check so only one is pending.
            handler.removeCallbacks(stopVpnCheck);

            // Checked again because retries from ReconnectTask skip startVpn's check; missing
            // consent here is error 5.
            if (VpnService.prepare(appContext) != null) {
                //VPN服务权限未准备好
                handler.post(new ErrorTask(5));
                return false;
            }

            // False from the config step, or any exception, falls through to error 3.
            if (DeviceInfo.prepareVpnConfig(appContext, currentServer, serverIndex)) {
                appContext.startService(new Intent(appContext, OpenVpnService.class));
                vpnStartTime = System.currentTimeMillis();
                // Fires timeoutMs after launch and stops the service if it has not connected by
                // then.
                handler.postDelayed(stopVpnCheck, timeoutMs);

                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        handler.post(new ErrorTask(3));

        return false;
    }

    /**
     * Example: launched at t, checked at t + 20000 while not connected gives true; a manager that
     * never launched gives false.
     */
    private boolean isConnectTimedOut() {
        return !isConnected()
                && vpnStartTime > 0
                && System.currentTimeMillis() - vpnStartTime >= timeoutMs;
    }

    /**
     * 检查是否可以连接下一台服务器
     */
    private boolean tryNextServer() {
        // Runs on each disconnected status. It first tries the next entry in the same group, then
        // a fallback group, and returns true only when a ReconnectTask is scheduled one second
        // later.
        if (currentServer == null || userStopped || !connecting) {
            return false;
        }

        // Without consent no retry is made.
        try {
            //判断设备是否有权连接VPN服务
            if (VpnService.prepare(appContext) != null) {
                //VPN服务权限未准备好
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            //VPN服务权限无法使用
            return false;
        }

        // Pre-increment moves to the next entry, e.g. index 0 in a three-entry group becomes 1.
        // The entry is retried only if some listener reports it available; the first such listener
        // schedules one reconnect.
        if (++serverIndex < currentServer.getPorts().size()) {
            ServerEntry entry = currentServer.getPorts().get(serverIndex);

            for (VpnListener listener : listeners) {
                if (listener.isServerAvailable(entry.id, entry.region)) {
                    handler.postDelayed(new ReconnectTask(), 1000);
                    return true;
                }
            }
        }

        // Entries exhausted: restart at index 0 and ask for a fallback group that a listener
        // accepts.
        serverIndex = 0;
        // Overwritten even with null, after which later status events skip logging and retries.
        currentServer = findFallbackServer();
        if (currentServer != null) {
            for (VpnListener listener : listeners) {
                if (listener.canConnectTo(currentServer)) {
                    handler.postDelayed(new ReconnectTask(), 1000);
                    return true;
                }
            }
        }

        // False lets the receiver tell listeners the connection is down.
        return false;
    }

    /**
     * Removes premium groups from the session list and saves the result; with removeInfo it also
     * zeroes the user's VIP expiry and remaining time and saves the user.
     */
    public void clearVipState(boolean removeInfo) {
        unifiedMode = false;
        List<ServerGroup> serverList = UserSession.serverList;
        List<ServerGroup> groupList = new ArrayList<>();
        for (ServerGroup group : serverList) {
            if (!group.premium) {
                groupList.add(group);
            }
        }
        UserSession.serverList = groupList;
        DeviceInfo.saveServers(appContext, UserSession.serverList);
        serverIndex = 0;

        if (currentServer != null) {
            // Moves an active selection to the fallback group, or null if none qualifies.
            currentServer = findFallbackServer();
        }
        if (removeInfo && UserSession.currentUser != null) {
            // Makes the next disconnected status skip failure logging.
            serverSwitching = true;
            VipInfo vipInfo = UserSession.currentUser.getVipInfo();
            if (vipInfo != null) {
                vipInfo.setExpireTime(0L);
                vipInfo.setRemainTime(0L);
            }
            UserSession.saveUser(appContext, UserSession.currentUser);
        }
    }

    /**
     * Runs the task on the executor instead of the caller's thread.
     */
    private void postTask(final Runnable task) {
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * After a successful connection, starts a background list fetch when no fetch is running and
     * no user is signed in (no user or userId 0); the list itself is not checked.
     */
    private void fetchServersIfEmpty() {
        if (ServerListFetcher.isRunning()) {
            return;
        }
        if (UserSession.currentUser == null
                || UserSession.currentUser.userId == 0) {
            TaskExecutor.getInstance().execute(new ServerListFetcher(appContext));
        }
    }

    /** 停止VPN线程 */
    private Runnable stopVpnCheck = new Runnable() {
        @Override
        public void run() {
            // A connected service is left alone, even after disconnect() set userStopped.
            if (OpenVpnService.isConnected()) {
                return;
            }

            // Stops only a user-cancelled or timed-out attempt; a slower attempt that is still
            // within the timeout keeps running.
            if (userStopped || isConnectTimedOut()) {
                OpenVpnService.stopVpnService();
            }
        }
    };

    /** 延时发起VPN连接线程 */
    private class ReconnectTask implements Runnable {

        @Override
        public void run() {
            // A connected status or disconnect() clears connecting, which cancels this delayed
            // retry.
            if (connecting) {
                startVpnService();
            }
        }
    }

    /** 监听VPN服务广播，联动通知各个VPN监听器对VPN入口UI状态进行更新 */
    private class StatusReceiver extends BroadcastReceiver {

        /**
         * Last handled status among 0, 3 and 8; it makes connected handling run once per
         * connection and the disconnect notice fire only after a non-zero status.
         */
        private int lastStatus = 0;
        /* The begin of current connection */
        private long statusTime = 0L;

        @Override
        public void onReceive(final Context context, Intent intent) {
            // 3 is connecting, 8 connected and 0 not connected; a missing extra reads as 0, and
            // other codes are ignored.
            final int status = intent.getIntExtra("status", 0);

            if (status == 3) {
                //连接中
                lastStatus = 3;
                // Start of the attempt, the basis for conn_time in the statistics.
                statusTime = System.currentTimeMillis();

            } else if (status == 8) {
                //已连接
                if (lastStatus != 8) {
                    // Repeated connected broadcasts skip the notification, the record and the
                    // event.
                    lastStatus = 8;
                    //发起VPN连接成功的通知
                    handler.post(new ConnectSuccessTask());

                    //更新连接记录及状态
                    postTask(new ConnectionRecord(context, statusTime, currentServer, serverIndex, true));

                    if (currentServer != null) {
                        Map<String, String> params = new HashMap<>();
                        // Elapsed seconds rounded, e.g. 4600 ms gives 4.6, rounded to 5.
                        long connectTime = Math.round((System.currentTimeMillis() - statusTime) / 1000.0F);
                        params.put("conn_time", connectTime + "");
                        params.put("host", currentServer.host);
                        params.put("isWifi", DeviceInfo.isWifi(context) + "");
                        params.put("type", "success");
                        StatAgent.logEventWithParams(context, "vpn_5_connection_info", params);
                    }
                }

                // Ends the timeout check and marks the attempt finished, which also blocks
                // tryNextServer and pending ReconnectTasks.
                handler.removeCallbacks(stopVpnCheck);
                connecting = false;

                fetchServersIfEmpty();

            } else if (status == 0) {
                //未连接
                if (currentServer != null && !serverSwitching) {
                    // Threshold in milliseconds for counting a user-cancelled attempt as a
                    // shut_down; 9000 unless the config supplies "timeout".
                    JSONObject config = ConfigLoader.getConfig("connect_vpn_param.json");
                    long expectTime = 9000;
                    if (config != null) {
                        expectTime = config.optLong("timeout", 9000);
                    }

                    // Every unrequested drop is recorded as a failure with an "error" event, and
                    // statusTime restarts so the next attempt is timed from now.
                    if (!userStopped) {
                        postTask(new ConnectionRecord(context, statusTime, currentServer, serverIndex, false));
                        Map<String, String> params = new HashMap<>();
                        long connectTime = Math.round((System.currentTimeMillis() - statusTime) / 1000.0F);
                        params.put("conn_time", connectTime + "");
                        params.put("host", currentServer.host);
                        params.put("isWifi", DeviceInfo.isWifi(context) + "");
                        params.put("type", "error");
                        StatAgent.logEventWithParams(context, "vpn_5_connection_info", params);
                        statusTime = System.currentTimeMillis();
                    } else if (lastStatus != 8 && System.currentTimeMillis() - statusTime > expectTime) {
                        // A user cancel is recorded only if the connection was never made and the
                        // wait exceeded the threshold, e.g. a cancel after 12 s with the default
                        // 9000 ms is logged, one after 5 s is not.
                        postTask(new ConnectionRecord(context, statusTime, currentServer, serverIndex, false));
                        Map<String, String> params = new HashMap<>();
                        long connectTime = Math.round((System.currentTimeMillis() - statusTime) / 1000.0F);
                        params.put("conn_time", connectTime + "");
                        params.put("host", currentServer.host);
                        params.put("isWifi", DeviceInfo.isWifi(context) + "");
                        params.put("type", "shut_down");
                        StatAgent.logEventWithParams(context, "vpn_5_connection_info", params);
                        statusTime = System.currentTimeMillis();
                    }
                }
                // The flag covers exactly one disconnected status.
                serverSwitching = false;

                // While a retry is scheduled, listeners get no disconnect callback.
                if (tryNextServer()) {
                    lastStatus = 0;

                } else if (lastStatus != 0) {
                    // Repeated zero broadcasts produce a single disconnect callback.
                    lastStatus = 0;

                    //发送VPN连接断开的通知
                    handler.post(new ListenersDisconnectTask());
                }
            }
        }
    }

    /** 监听VPN服务广播，联动通知各个VPN监听器对VPN入口UI状态及流量统计进行更新 */
    private class TrafficReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Each listener gets the byte counts; missing extras read as 0.
            for (VpnListener listener : listeners) {
                listener.onTraffic(intent.getLongExtra("sent", 0L), intent.getLongExtra("recv", 0L));
            }

            // Every traffic update also acts as a stop check; unlike stopVpnCheck it stops a
            // connected service once userStopped is set.
            if (userStopped || isConnectTimedOut()) {
                OpenVpnService.stopVpnService();
            }
        }
    }

    /**
     * Reacts to login changes, to server list refreshes and to the service's timer.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Login change: a state flip triggers a fetch unless one is running.
            if (TextUtils.equals(intent.getAction(), BroadcastActions.getUserInfoChangedAction(appContext))) {
                boolean unified = UserSession.isLoggedIn();
                if (unified != unifiedMode) {
                    if (!ServerListFetcher.isRunning()) {
                        TaskExecutor.getInstance().execute(new ServerListFetcher(appContext));
                    }
                }
                if (unifiedMode != unified) {
                    // Logout switches to FREE and strips premium groups while keeping user info;
                    // login switches to UNIFIED.
                    if (unifiedMode) {
                        setServerType(ServerType.FREE);
                        clearVipState(false);
                    } else {
                        setServerType(ServerType.UNIFIED);
                    }
                }
                unifiedMode = unified;

            } else if (TextUtils.equals(intent.getAction(), BroadcastActions.getServersRefreshedAction(appContext))) {
                // A refreshed list resumes a parked connect with a fresh timestamp, otherwise it
                // only sends onPrepare; an empty list gives error 2, whose task also clears
                // connectPending.
                if (UserSession.hasServers()) {
                    if (connectPending) {
                        DeviceInfo.putLong(appContext, "connect_time_stamp", System.currentTimeMillis());
                        startVpn(-1);
                    } else {
                        handler.post(new PreparePostTask());
                    }
                } else {
                    handler.post(new ErrorTask(2));
                }
            } else if (TextUtils.equals(intent.getAction(), BroadcastActions.getTimerTaskAction(appContext))) {
                // The service's timer, with growing gaps while connected, refreshes the user's VIP info.
                postTask(new UserInfoApi(appContext));
            }
        }
    }

    /** 发起VPN连接，并发送连接开始通知任务 */
    private class ConnectStartTask implements Runnable {

        @Override
        public void run() {
            // Reads currentServer when the task runs, after startVpn has resolved it.
            synchronized (lock) {
                for (VpnListener listener : listeners) {
                    listener.onConnecting(currentServer);
                }
            }

            if (currentServer != null) {
                ActivationLogger.logStepWithKeyValue(appContext, "vpn_4_connect_start_include_cancel", "host", currentServer.host);
            }
        }
    }

    /** 发起VPN连接成功通知任务 */
    private class ConnectSuccessTask implements Runnable {
        @Override
        public void run() {
            // Runs without the lock, over the live listener list.
            for (VpnListener listener : listeners) {
                listener.onConnected(currentServer);
            }

            ActivationLogger.logStep(appContext, "vpn_4_connect_succ");
        }
    }

    /** VPN连接出错通知任务 */
    private class ErrorTask implements Runnable {

        /**
         * Values posted in this class: 2 no server, 3 service start failed, 4 consent check threw,
         * 5 consent missing at launch.
         */
        private int errorCode;

        ErrorTask(int error) {
            errorCode = error;
        }

        @Override
        public void run() {
            //发起连接VPN请求不再等待（连接失败）
            connectPending = false;

            synchronized (lock) {
                for (VpnListener listener : listeners) {
                    // ErrorCodes supplies the text for each code.
                    listener.onError(errorCode, ErrorCodes.getMessage(errorCode));
                }
            }

            ActivationLogger.logStep(appContext, "vpn_4_connect_error");
        }
    }

    /** 获知VPN连接断开任务 */
    private class ListenersDisconnectTask implements Runnable {
        @Override
        public void run() {
            // currentServer may already be the fallback group or null here, since tryNextServer
            // reassigns it before this runs.
            for (VpnListener listener : listeners) {
                listener.onDisconnected(currentServer);
            }
        }
    }

    /** VPN连接权限验证任务 */
    private class PreparePostTask implements Runnable {
        @Override
        public void run() {
            // Listeners are notified first, then a prepare event with the device country is
            // logged.
            for (VpnListener listener : listeners) {
                listener.onPrepare();
            }

            StatAgent.logEventWithParamPair(appContext, "vpn_4_connect_prepare", "country", DeviceInfo.getCountry(appContext));
        }
    }

    /** VPN连接权限请求任务 */
    private class PrepareTask implements Runnable {
        @Override
        public void run() {
            Intent intent = OpenVpnService.prepare(appContext);
            // Listeners receive the intent only when it is non-null.
            if (intent != null) {
                for (VpnListener listener : listeners) {
                    listener.onVpnPermission(intent);
                }
            }
        }
    }

    public void logEvent(String event) {
        // Sends just the connected, Wi-Fi and country parameters.
        logEventWithParams(event, null, null);
    }

    public void logEventWithParams(String event, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
        params.put("is_wifi", DeviceInfo.isWifi(appContext) ? "yes" : "no");
        params.put("country", DeviceInfo.getCountry(appContext));
        // The extra pair is added only when both are non-null; a key such as "country" overwrites
        // the standard value.
        if (key != null && value != null) {
            params.put(key, value);
        }
        StatAgent.logEventWithParams(appContext, event, params);
    }
}
