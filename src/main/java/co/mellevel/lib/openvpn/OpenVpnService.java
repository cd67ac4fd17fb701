/*
 * Runs an OpenVPN tunnel as an Android VpnService. onStartCommand builds a VpnService.Builder that
 * leaves configured apps out of the tunnel, then starts a management thread. That thread's status
 * callbacks broadcast each state and update the notification; at status 4 they protect every
 * registered socket and start the client thread. Static accessors on the single live instance let
 * other code query status, protect sockets and stop the VPN. Losing the network while connected
 * schedules a delayed stop on the handler, and every stop path ends in stopVpn, which tears down
 * both threads and stops the service.
 */
package co.mellevel.lib.openvpn;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.LocaleList;
import android.util.Log;

import co.mellevel.lib.config.VpnNotifier;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.storage.BroadcastActions;
import co.mellevel.lib.storage.VpnPrefs;
import co.mellevel.lib.storage.VpnStateTracker;
import co.mellevel.lib.storage.DeviceInfo;
import co.mellevel.lib.net.VpnServerInfo;
import co.mellevel.lib.receiver.VpnNetworkChangedReceiver;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.ConfigLoader;
import co.mellevel.lib.stat.util.AppVersionUtils;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenVpnService extends VpnService implements VpnStateTracker.VpnStateListener {
    public static final String TAG = "openvpn";
    public static final String CLIENT_CONFIG_FILE = "client.conf";
    public static final int SERVICE_STOPPED_NOTIFICATION_ID = 10000;

    /**
     * Sockets grouped per server are kept in static maps so they outlive any one service instance.
     * They are protected as they are added, and again each time status 4 is reached.
     */
    private static final Map<VpnServerInfo, List<Socket>> tcpSocketsToProtect = new HashMap<>();
    private static final Map<VpnServerInfo, List<DatagramSocket>> udpSocketsToProtect = new HashMap<>();
    private static final Object socketLock = new Object();

    private static OpenVpnService instance;
    private static boolean debug = false;
    private static PendingIntent configIntent;
    /**
     * Shown once by stopVpn and then dropped, so each notification set here is posted at most
     * once.
     */
    private static Notification stoppedNotification;
    /**
     * Five minutes by default. Zero or less turns off the stop after the network is lost.
     */
    private static long stopDelayMillis = 5 * 60 * 1000;
    /**
     * Written from the management callbacks and from stopVpn, and read by updateByteCount. It is
     * static and volatile, so every thread sees the latest value.
     */
    private static volatile boolean connected = false;

    private VpnNotifier notifier;
    private OpenVpnClientThread clientThread;
    private OpenVpnManagementThread managementThread;
    private LocalBinder binder;
    private Handler handler;

    private boolean stopPending = false;
    /**
     * Zero whenever the status is not 8. This keeps the timer broadcast from firing before a
     * connection exists.
     */
    private long connectedSinceMillis = 0;
    //Exponent of the timer broadcast backoff
    private int backoffExponent = 0;

    private static synchronized void setInstance(OpenVpnService vpn) {
        instance = vpn;
    }


    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // Byte counts can still arrive after stopVpn has cleared the flag. Skipping them keeps the
        // notification from being shown again after it was disabled.
        if (!connected) {
            return;
        }

        //Exponential growth of the check time
        if (connectedSinceMillis != 0 &&
                (System.currentTimeMillis() - connectedSinceMillis) > Math.pow(2, backoffExponent) * 30000) {
            backoffExponent++;
            Intent intent = new Intent(BroadcastActions.getTimerTaskAction(this));
            sendBroadcast(intent);
            connectedSinceMillis = System.currentTimeMillis();
        }

        // The argument indexes put the rate before the total in each direction. The per-second
        // figure shown is half of the reported difference.
        String status = String.format("\u2193%2$s/s %1$s - \u2191%4$s/s %3$s",
                VpnNotifier.formatSize(in, false), VpnNotifier.formatSize(diffIn / 2, true),
                VpnNotifier.formatSize(out, false), VpnNotifier.formatSize(diffOut / 2, true));

        // Passes 8, the status this class treats as connected, because byte counts are only
        // handled while connected.
        notifier.show(this, status, null, 8);
    }

    public static OpenVpnService getInstance() {
        return instance;
    }

    public static synchronized boolean isConnected() {
        // Also false when no instance exists, even if the static flag was left set.
        return instance != null && connected;
    }

    public static synchronized boolean isRunning() {
        // A running VPN is judged by the management thread existing, which stopVpn clears.
        return instance != null && instance.managementThread != null;
    }

    public static int getVpnStatus() {
        if (instance != null && instance.managementThread != null) {
            return instance.managementThread.getStatus();
        } else {
            // With no instance or thread this reports 0, the same status that makes onStatus stop
            // the VPN.
            return 0;
        }
    }

    /**
     * Each protectSocket overload locks the class and turns any exception into false. It also
     * returns false when the service is not running.
     */
    public static synchronized boolean protectSocket(int fd) {
        boolean result = false;

        try {
            if (instance != null) {
                result = instance.protect(fd);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    public static synchronized boolean protectSocket(DatagramSocket socket) {
        boolean result = false;

        try {
            if (instance != null) {
                result = instance.protect(socket);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    public static synchronized boolean protectSocket(Socket socket) {
        boolean result = false;

        try {
            if (instance != null) {
                result = instance.protect(socket);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void bindVpnService(Context context, ServiceConnection conn, boolean startService) {
        final Intent intent = new Intent(context, OpenVpnService.class);
        // Starting comes before binding because bindService uses flag 0, which does not create the
        // service.
        if (startService) {
            context.startService(intent);
        }
        if (conn != null) {
            try {
                // Only this action makes onBind return the LocalBinder. Other binds go to
                // VpnService.
                intent.setAction(BroadcastActions.getBindServiceAction(context));
                context.bindService(intent, conn, 0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    boolean isConnectedRecently() {
        // Zero means no connect time was stored. Otherwise the stored time must be at most 60 000
        // ms old for a start to be allowed.
        long timestamp = DeviceInfo.getTimeStamp(this, "connect_time_stamp");
        //60s
        return timestamp != 0 && System.currentTimeMillis() - timestamp <= 1000 * 60;
    }

    public static synchronized void stopVpnService() {
        if (instance != null) {
            try {
                instance.stopVpn();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized void enableDebug(boolean enable) {
        debug = enable;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static synchronized void setConfigIntent(PendingIntent intent) {
        configIntent = intent;
    }

    public static synchronized void setStoppedNotification(Notification notification) {
        stoppedNotification = notification;
    }

    public static synchronized void cancelStoppedNotification() {
        stoppedNotification = null;
    }

    public static void removeStoppedNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(SERVICE_STOPPED_NOTIFICATION_ID);
    }

    public static synchronized void setStopTimeAfterNetworkLost(int seconds) {
        // Converts to milliseconds; for example, 300 seconds becomes 300 000 ms.
        stopDelayMillis = seconds * 1000;
    }

    public static synchronized void setVpnSessionName(String sessionName) {
        if (sessionName != null) {
            OpenVpnManagementThread.vpnSessionName = sessionName;
        }
    }

    public static boolean wouldReconnected() {
        if (instance != null && instance.managementThread != null) {
            return instance.managementThread.wouldReconect();
        }
        return false;
    }

    private OpenVpnClientThread.ClientListener clientListener = new OpenVpnClientThread.ClientListener() {
        @Override
        public void onStart() {
            if (debug) {
                Log.i(TAG, "Client thread started");
            }
        }

        @Override
        public void onStop() {
            if (debug) {
                Log.i(TAG, "Client thread stopped");
            }

            // A client stop or error cancels any delayed network-loss stop and clears stopPending,
            // so stopRunnable, posted now, stops at once and does not log the "no_network" reason.
            handler.removeCallbacks(stopRunnable);
            stopPending = false;
            handler.post(stopRunnable);
        }

        @Override
        public void onError(String error) {
            if (debug) {
                Log.w(TAG, "Client thread error:" + error);
            }

            handler.removeCallbacks(stopRunnable);
            stopPending = false;
            handler.post(stopRunnable);
        }
    };

    private OpenVpnManagementThread.ManagementListener managementListener = new OpenVpnManagementThread.ManagementListener() {
        @Override
        public void onStatus(int state) {
            if (debug) {
                Log.i(TAG, "Current status:" + state);
            }

            // Status 8 is the only one counted as connected. Any other status clears the flag and
            // the backoff start time.
            connected = state == 8;

            if (connected) {
                connectedSinceMillis = System.currentTimeMillis();
                backoffExponent = 0;
            } else {
                connectedSinceMillis = 0;
            }

            Intent intent = new Intent(BroadcastActions.getStatusAction(OpenVpnService.this));
            intent.putExtra("status", state);
            sendBroadcast(intent);

            if (state == 4) {
                // The status broadcast above has already gone out, so listeners see status 4 even
                // when the start is refused here.
                if (!isConnectedRecently()) {
                    StatAgent.logEvent(OpenVpnService.this, "disallow_start_process_thread");

                    stopVpn();
                    return;
                }

                // Sockets registered before the service existed were never protected when they
                // were added. Protecting them again here, before the client thread starts, keeps
                // their traffic outside the tunnel.
                synchronized (socketLock) {
                    for (List<DatagramSocket> sockets : udpSocketsToProtect.values()) {
                        for (DatagramSocket socket : sockets) {
                            protect(socket);
                        }
                    }

                    for (List<Socket> sockets : tcpSocketsToProtect.values()) {
                        for (Socket socket : sockets) {
                            protect(socket);
                        }
                    }
                }

                // The null check means repeated status-4 reports start only one client thread,
                // until stopVpn clears it.
                if (clientThread == null) {
                    clientThread = new OpenVpnClientThread(OpenVpnService.this);
                    clientThread.setClientListener(clientListener);
                    clientThread.start();
                }
            } else if (state == 0) {
                stopVpn();
            }

            try {
                // Failures are reported rather than thrown, so one notification error cannot break
                // the status callback.
                notifier.setEnabled(connected && VpnPrefs.getInstance().getNotificationStatus(true));
                String status = notifier.getStateText(OpenVpnService.this, state);
                notifier.show(OpenVpnService.this, status, status, state);
            } catch (Throwable e) {
                AppVersionUtils.reportError(e);
            }
        }

        @Override
        public void onError(int code, String message) {
            // Reuses the status action, putting the error code in the "status" extra and the
            // message alongside it.
            Intent intent = new Intent(BroadcastActions.getStatusAction(OpenVpnService.this));
            intent.putExtra("status", code);
            intent.putExtra("error", message);
            sendBroadcast(intent);
        }
    };

    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            // stopPending is true only when the stop was scheduled by losing the network. That is
            // the only case logged with reason "no_network". It is read first: the client that
            // stopVpn ends clears it from its own thread.
            boolean networkLost = stopPending;
            stopVpn();
            if (networkLost) {
                VpnManager.obtainInstance(OpenVpnService.this).logEventWithParams("vpn_5_unactive_disconnect", "reason", "no_network");
                stopPending = false;
            }
        }
    };

    private VpnNetworkChangedReceiver.NetworkChangeListener networkChangeListener = new VpnNetworkChangedReceiver.NetworkChangeListener() {
        @Override
        public void onChanged(Context context) {
            // When the network comes back, any pending delayed stop is cancelled.
            if (isNetworkConnected(context)) {
                handler.removeCallbacks(stopRunnable);
                stopPending = false;

                if (debug) {
                    Log.i(TAG, "Network connected");
                }
            } else if (stopDelayMillis > 0 && getVpnStatus() == 8) {
                handler.removeCallbacks(stopRunnable);
                handler.postDelayed(stopRunnable, stopDelayMillis);
                stopPending = true;

                if (debug) {
                    Log.i(TAG, String.format(Locale.US, "Network disconnected, VPN would stop after %d seconds", stopDelayMillis / 1000));
                }
            }
        }
    };

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notifier = new VpnNotifier();
        // The notification follows the stored preference until status updates narrow it to
        // connected states.
        notifier.setEnabled(VpnPrefs.getInstance().getNotificationStatus(true));

        VpnStateTracker.register(this);

        // From here on, the static accessors act on this instance.
        setInstance(this);

        binder = new LocalBinder();
        // Built in onCreate on the main thread, so stopRunnable and the delayed stops run on the
        // main looper.
        handler = new Handler();

        VpnNetworkChangedReceiver.register(this, networkChangeListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();

        if (action != null && action.equals(BroadcastActions.getBindServiceAction(this))) {
            return binder;
        }

        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopVpn();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a recent connect timestamp the command is refused and nothing starts, but the
        // sticky return value is still given.
        if (!isConnectedRecently()) {
            StatAgent.logEvent(this, "disallow_start_open_vpn");
            return START_STICKY_COMPATIBILITY;
        }

        // The null check lets repeated start commands reuse the running session. stopVpn clears
        // the field so that a later start can build a new one.
        if (managementThread == null) {
            Builder builder = new Builder();

            if (configIntent != null) {
                builder.setConfigureIntent(configIntent);
            }

            // The region check decides only whether the ad apps list is left out of the tunnel.
            setShuntApps(builder, getPackageName(), isRegionAllowed());

            managementThread = new OpenVpnManagementThread(this, builder, managementListener);
            managementThread.start();
        }

        return START_STICKY_COMPATIBILITY;
    }

    public static void setNotificationVisible(boolean visible) {
        if (instance != null) {
            instance.notifier.setEnabled(visible);

            if (!visible) {
                // Hiding also takes the service out of the foreground and removes its
                // notification. Showing refreshes only while a session exists.
                instance.stopForeground(true);
            } else if (instance.managementThread != null) {
                instance.notifier.refresh(instance, instance.managementThread.getStatus());
            }
        }
    }

    /**
     * 从VPN中分出去的应用
     */
    public void setShuntApps(Builder builder, String selfPackageName, boolean showShunt) {
        // addDisallowedApplication needs API 21, so older devices route every app through the
        // tunnel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        JSONObject json = ConfigLoader.getConfig("vpn_shunt_config.json");
        if (json != null) {
            try {
                // A missing key reads as false.
                boolean self = json.optBoolean("shunt_self");
                if (self) {
                    builder.addDisallowedApplication(selfPackageName);
                }

                JSONArray vpnAdPackages = json.optJSONArray("ad_apps");
                if (showShunt && vpnAdPackages != null && vpnAdPackages.length() > 0) {
                    for (int i = 0; i < vpnAdPackages.length(); i++) {
                        String adPackageName = vpnAdPackages.optString(i);
                        // Builder.addDisallowedApplication throws for a package that is not
                        // installed. That exception ends the loop and skips the later entries and
                        // the p2p list.
                        builder.addDisallowedApplication(adPackageName);
                    }
                }

                // Unlike the ad list, p2p apps are left out whatever the region.
                JSONArray P2PPackages = json.optJSONArray("p2p_apps");
                if (P2PPackages != null && P2PPackages.length() > 0) {
                    for (int i = 0; i < P2PPackages.length(); i++) {
                        String p2pPackageName = P2PPackages.optString(i);
                        builder.addDisallowedApplication(p2pPackageName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean protect(int socket) {
        if (isDebug()) {
            Log.i(TAG, "Protecting fd out of VPN:" + socket);
        }
        return super.protect(socket);
    }

    private synchronized void stopVpn() {
        // The flag is cleared first so byte-count updates stop touching the notification while
        // teardown proceeds.
        connected = false;

        notifier.setEnabled(false);

        // The client is stopped before the management thread disconnects. Both fields are nulled
        // so a later start can create new threads.
        if (clientThread != null) {
            clientThread.stopClient();
            clientThread = null;
        }

        if (managementThread != null) {
            managementThread.disconnect();
            managementThread = null;
        }

        if (stoppedNotification != null) {
            try {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.notify(SERVICE_STOPPED_NOTIFICATION_ID, stoppedNotification);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            stoppedNotification = null;
        }

        // The network listener registered in onCreate is removed here, so a later loss event
        // cannot schedule another stop.
        VpnNetworkChangedReceiver.unregister(this, networkChangeListener);

        stopSelf();
    }

    @Override
    public void onRevoke() {
        stopVpn();
        // stopVpn runs first, so the connection is torn down before the revoke is logged.
        VpnManager.obtainInstance(this).logEventWithParams("vpn_5_unactive_disconnect", "reason", "revoke");
        stopSelf();
    }

    @SuppressLint("MissingPermission")
    private static boolean isNetworkConnected(Context context) {
        boolean connected = false;

        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            if (manager == null) {
                // A missing manager or active network counts as disconnected, so a network-loss
                // stop can be scheduled.
                return connected;
            }

            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return connected;
            }

            connected = networkInfo.isConnected();
        } catch (Throwable e) {
            if (debug) {
                Log.w(TAG, "Check network exception:" + e.getMessage());
            }

            // A failed check counts as connected, so an exception never schedules a stop.
            connected = true;
        }

        return connected;
    }

    public static void addSocketToProtect(VpnServerInfo server, DatagramSocket socket) {
        synchronized (socketLock) {
            if (!udpSocketsToProtect.containsKey(server)) {
                udpSocketsToProtect.put(server, new ArrayList<>());
            }

            List<DatagramSocket> sockets = udpSocketsToProtect.get(server);
            // Duplicates are found with the list's contains. A socket already registered for this
            // server is neither added again nor protected again.
            if (!sockets.contains(socket)) {
                sockets.add(socket);

                if (instance != null) {
                    instance.protect(socket);
                }
            }
        }
    }

    public static void addSocketToProtect(VpnServerInfo server, Socket socket) {
        synchronized (socketLock) {
            if (!tcpSocketsToProtect.containsKey(server)) {
                tcpSocketsToProtect.put(server, new ArrayList<>());
            }

            List<Socket> sockets = tcpSocketsToProtect.get(server);
            if (!sockets.contains(socket)) {
                sockets.add(socket);

                if (instance != null) {
                    instance.protect(socket);
                }
            }
        }
    }

    public static void removeProtectingSockets(VpnServerInfo server) {
        synchronized (socketLock) {
            // Only forgets the sockets, so they are not protected at later status-4 reports.
            // Nothing is done to the sockets themselves.
            udpSocketsToProtect.remove(server);
            tcpSocketsToProtect.remove(server);
        }
    }

    private boolean isRegionAllowed() {
        String country = DeviceInfo.getCountryCode(this);
        // A stored country code decides alone. The locale is consulted only when the stored code
        // is empty.
        if (country.equals("CN") || country.equals("IR")) {
            return false;
        }

        if ("".equals(country)) {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = LocaleList.getDefault().get(0);

            } else {
                locale = Locale.getDefault();
            }

            String language = locale.getLanguage();
            country = locale.getCountry();

            // For example, a zh-TW locale gives false and en-US gives true.
            if ("zh".equalsIgnoreCase(language) && !country.equalsIgnoreCase("CN")) {
                return false;

            } else {
                return !"IR".equalsIgnoreCase(language);
            }
        }

        return true;
    }
}
