/*
 * Runs the client side of an OpenVPN-style management channel over an Android local socket. It
 * binds a filesystem socket in the cache directory, accepts one connection and reads
 * newline-terminated lines, sending each to a handler chosen by its ">COMMAND:" prefix. Handlers
 * answer hold, credential and need-ok prompts. The need-ok replies fill in the VpnService.Builder
 * and finally hand the tun descriptor back over the socket. Byte counts become speeds and traffic
 * broadcasts, and STATE lines become integer statuses for a ManagementListener. When the read loop
 * ends, run() reports session statistics and sets status 0.
 */
package co.mellevel.lib.openvpn;

import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.ConfigLoader;
import co.mellevel.lib.storage.BroadcastActions;
import co.mellevel.lib.storage.DeviceInfo;
import co.mellevel.lib.storage.UserSession;
import co.mellevel.lib.storage.VpnPrefs;
import co.mellevel.lib.storage.VpnStateTracker;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONObject;

class OpenVpnManagementThread extends Thread {
    /**
     * Seconds passed in the "bytecount" command; handleByteCount also uses it, so speeds are
     * computed only for intervals above 2 * 500 = 1000 ms.
     */
    public static final int BYTE_COUNT_INTERVAL = 2;

    private static final String TAG = "openvpn";
    /**
     * Last value given to updateStatus; it is passed to onError and returned by getStatus.
     */
    private int status;
    private OpenVpnService vpnService;
    private ManagementListener listener;
    private LocalServerSocket serverSocket;
    private LocalSocket localSocket;
    /**
     * The accepted management connection. Every command is written here, and it is set to null on
     * close, which turns sendCommand into a no-op and stops the read loop.
     */
    private LocalSocket clientSocket;
    private VpnService.Builder vpnBuilder;
    /**
     * FIFO of descriptors received as ancillary data with the reads; each PROTECTFD need-ok takes
     * the oldest one.
     */
    private LinkedList<FileDescriptor> protectFds = new LinkedList<>();

    /**
     * pause() clears canProceed, and a HOLD that arrives while it is false sets holdPending
     * instead of being released until resumeVpn runs.
     */
    private boolean holdPending;
    private boolean canProceed;
    /**
     * Time of the last hold release, the base for the init-timeout check in handleByteCount and
     * for the 5 s throttle in releaseHold.
     */
    private long lastHoldReleaseMillis;
    private long lastByteCountMillis;
    /**
     * Last time the received byte total changed, used for the 5 minute receive-timeout check.
     */
    private long lastBytesInMillis;
    private long bytesIn;
    private long bytesOut;
    private long downloadSpeed;
    private long uploadSpeed;

    public static String vpnSessionName = "OpenVPN";
    /**
     * Static, so entries outlive one thread and are shared by all instances; each map is keyed by
     * source port, so a later message for the same port replaces the entry.
     */
    private static ConcurrentMap<Integer, ForwardItem> tcpForwards = new ConcurrentHashMap<>();
    private static ConcurrentMap<Integer, ForwardItem> udpForwards = new ConcurrentHashMap<>();
    private static ConcurrentMap<Integer, ForwardItem> tcpBypasses = new ConcurrentHashMap<>();
    private static ConcurrentMap<Integer, ForwardItem> udpBypasses = new ConcurrentHashMap<>();

    /**
     * Stays 0 until a CONNECTED state arrives; updateStatus treats a value above 0 as proof that a
     * connection was made earlier.
     */
    private long connectTimeMillis = 0;
    private long endTimeMillis;
    private long durationSeconds;

    /**
     * The drop ranges default to 0 and stay so unless loadDropPortConfig finds a usable config;
     * releaseHold sends them as they are.
     */
    private int udpDropStartPort = 0;
    private int udpDropEndPort = 0;
    private int tcpDropStartPort = 0;
    private int tcpDropEndPort = 0;

    public interface ManagementListener {

        void onStatus(int state);

        void onError(int state, String error);
    }

    /**
     * Names the builder session and reads the drop-port config once, so the ranges are fixed for
     * the life of this thread.
     */
    public OpenVpnManagementThread(OpenVpnService service, VpnService.Builder builder, ManagementListener listener) {
        holdPending = false;
        canProceed = true;
        lastHoldReleaseMillis = 0;
        lastByteCountMillis = 0;
        bytesIn = 0;
        bytesOut = 0;
        downloadSpeed = 0;
        uploadSpeed = 0;

        vpnService = service;
        vpnBuilder = builder;
        builder.setSession(vpnSessionName);
        this.listener = listener;
        loadDropPortConfig();
    }

    /**
     * Quotes an argument for a management command. Backslash, double quote and newline are
     * escaped, and the result is quoted if escaping changed anything or it holds a space or '#'.
     * For example, abc stays abc, my pass becomes "my pass", and a"b becomes "a\"b". A null
     * argument gives an empty string.
     */
    private String escapeArgument(String argument) {
        if (argument == null) {
            return "";
        }
        String result = argument.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        boolean needsQuote = !result.equals(argument) || result.contains(" ") || result.contains("#");
        return needsQuote ? "\"" + result + "\"" : argument;
    }

    /**
     * downloadSpeed is only refreshed by handleByteCount; lastByteCountMillis is also reset by
     * releaseHold.
     */
    private long getDownloadSpeed() {
        long current = System.currentTimeMillis();
        //10秒没获取到下载字节数，就认为是已经停止了
        if ((current - lastByteCountMillis) > 10000) {
            return 0L;
        }
        return downloadSpeed;
    }

    private long getUploadSpeed() {
        long current = System.currentTimeMillis();
        //10秒没获取到上传字节数，就认为是已经停止了
        if ((current - lastByteCountMillis) > 10000) {
            return 0L;
        }
        return uploadSpeed;
    }

    public int getStatus() {
        return status;
    }

    /**
     * A status of 9 (set on RECONNECTING) after a CONNECTED was seen logs an event and disconnects
     * instead of letting the client reconnect. The status is still stored and passed to the
     * listener afterwards.
     */
    private void updateStatus(int status) {
        if (9 == status && connectTimeMillis > 0) {
            StatAgent.logEvent(vpnService, "auto_reconnect_in_background");
            disconnect();
        }
        this.status = status;
        if (listener != null) {
            listener.onStatus(status);
        }
    }

    /**
     * The listener receives the current status unchanged, together with the error text; the same
     * text is logged as a stat event with the device country.
     */
    private void reportError(String error) {
        Log.w(TAG, error);
        if (listener != null) {
            listener.onError(status, error);
        }
        Map<String, String> params = new HashMap<>();
        params.put("error", error);
        params.put("country", DeviceInfo.getCountry(vpnService));
        StatAgent.logEventWithParams(vpnService, "vpn_set_error", params);
    }

    /**
     * Sets status 3, binds the socket and sets status 4, then blocks in accept. After that it
     * reads chunks until end of stream, a failure, or a cleared clientSocket. The finally block
     * always closes everything, reports the duration since run started, records session times and
     * sets status 0.
     */
    @Override
    public void run() {
        updateStatus(3);
        long startTime = System.currentTimeMillis();

        try {
            if (!bindManagementSocket()) {
                reportError("client_failed_to_run");
                return;
            }

            updateStatus(4);
            int read;
            byte[] buff = new byte[2048];
            String inputLine = "";

            if (serverSocket != null) {
                clientSocket = serverSocket.accept();
                InputStream inputStream = clientSocket.getInputStream();
                // Closing the server and bound sockets right after accept leaves only the accepted
                // clientSocket open, so no second client can connect.
                closeSockets();

                do {
                    read = inputStream.read(buff);
                    if (read == -1) {
                        break;
                    }
                    // disconnect() may have cleared clientSocket during the read; in that case the
                    // loop stops.
                    if (clientSocket == null) {
                        break;
                    }

                    FileDescriptor[] fdList = null;
                    try {
                        // Descriptors sent with this chunk are queued now because the PROTECTFD
                        // need-ok that uses them is handled later.
                        fdList = clientSocket.getAncillaryFileDescriptors();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (fdList != null) {
                        Collections.addAll(this.protectFds, fdList);
                    }

                    // Text left without a newline is returned by processInputLines and carried
                    // into the next read, so lines split across chunks are joined.
                    inputLine += new String(buff, 0, read, "UTF-8");
                    inputLine = processInputLines(inputLine);
                } while (true);
            }
        } catch (IOException e) {
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeClientSocket();
            closeSockets();
            if (OpenVpnService.isDebug()) {
                Log.i(TAG, String.format("Session finished, IN:%d,  OUT:%d", bytesIn, bytesOut));
            }
            // Duration is measured from the start of run, not from CONNECTED, and covers sessions
            // that never connected.
            reportConnectionInfo((int) ((System.currentTimeMillis() - startTime) / 1000));
            updateSessionTimes();
            updateStatus(0);
        }
    }

    /**
     * Buckets the session for a stat event whose value is the seconds. Durations below 0 or above
     * 8 h (28800 s) are dropped. For example, 15 MB over 400 s gives usage "10-50M" and time
     * "5-10m", because 400 is not under 300 but is under 600.
     */
    private void reportConnectionInfo(int seconds) {
        if (seconds < 0 || seconds > 60 * 60 * 8) {
            return;
        }

        long size = bytesIn + bytesOut;
        if (size < 0 || vpnService == null) {
            return;
        }

        String sizeStr;
        if (size <= 0) {
            sizeStr = "0";
        } else if (size < 1024 * 1024) {
            sizeStr = "<1M";
        } else if (size < 1024 * 1024 * 10) {
            sizeStr = "1-10M";
        } else if (size < 1024 * 1024 * 50) {
            sizeStr = "10-50M";
        } else if (size < 1024 * 1024 * 200) {
            sizeStr = "50-200M";
        } else if (size < 1024 * 1024 * 1024) {
            sizeStr = "200M-1G";
        } else {
            sizeStr = ">1G";
        }

        String timeStr;
        if (seconds < 60) {
            timeStr = "<1m";
        } else if (seconds < 5 * 60) {
            timeStr = "1-5m";
        } else if (seconds < 10 * 60) {
            timeStr = "5-10m";
        } else if (seconds < 30 * 60) {
            timeStr = "10-30m";
        } else if (seconds < 60 * 60) {
            timeStr = "30-60m";
        } else if (seconds < 2 * 60 * 60) {
            timeStr = "1-2h";
        } else {
            timeStr = ">2h";
        }

        Map<String, String> params = new HashMap<>();
        params.put("time", timeStr);
        params.put("usage", sizeStr);
        params.put("country", DeviceInfo.getCountry(vpnService));
        StatAgent.logEventWithValue(vpnService, "vpn_5_connection_info", params, seconds);

        if (size > 1024 * 1024 && seconds > 120) {
            long speed = size / seconds / 1024;
            params = new HashMap<>();
            params.put("country", DeviceInfo.getCountry(vpnService));
        }
    }

    /**
     * The duration runs from the time CONNECTED arrived to now; wouldReconect reads it.
     */
    private void updateSessionTimes() {
        endTimeMillis = System.currentTimeMillis();
        durationSeconds = (endTimeMillis - connectTimeMillis) / 1000;
    }

    /**
     * Sets clientSocket to null even when close throws, so a second call does nothing.
     */
    private void closeClientSocket() {
        try {
            if (clientSocket != null && !clientSocket.isClosed()) {
                clientSocket.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        clientSocket = null;
    }

    private void closeSockets() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }

            if (localSocket != null) {
                localSocket.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        serverSocket = null;
        localSocket = null;
    }

    /**
     * Binds cacheDir + "/mgmtsocket" in the filesystem namespace, trying up to 8 times with a 500
     * ms sleep after each failure, so it waits about 4 s at most. It returns true only once a
     * LocalServerSocket wraps the bound descriptor.
     */
    private boolean bindManagementSocket() {
        String socketName = vpnService.getCacheDir().getAbsolutePath() + "/mgmtsocket";
        localSocket = new LocalSocket();
        int bindRetryCount = 8;
        // The loop also stops as soon as a bind succeeds, so the remaining tries are skipped.
        while (bindRetryCount-- > 0 && null != localSocket && !localSocket.isBound()) {
            try {
                localSocket.bind(new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.FILESYSTEM));
            } catch (IOException e) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException tie) {
                    e.printStackTrace();
                }
            }
        }

        if (null == localSocket || !localSocket.isBound()) {
            if (OpenVpnService.isDebug()) {
                Log.w(TAG, "Management server socket unbound");
            }
            return false;
        }

        try {
            localSocket.setSoTimeout(5000);
            serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The caller must include the trailing newline. Commands are dropped without notice when there
     * is no client socket or the write fails.
     */
    private void sendCommand(String command) {
        if (OpenVpnService.isDebug()) {
            //不打印密码内容
            Log.d(TAG, "<:" + (command.startsWith("password ") ? "password ***" : command));
        }

        try {
            if (clientSocket != null && clientSocket.getOutputStream() != null) {
                clientSocket.getOutputStream().write(command.getBytes());
                clientSocket.getOutputStream().flush();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Gets the int descriptor through the reflective FileDescriptor method getInt$, calls
     * VpnService.protect on it so its traffic stays outside the VPN, then passes it to
     * NativeUtils.jniclose. Failures are only logged, and the caller still replies ok.
     */
    private void protectFd(FileDescriptor fd) {
        try {
            Method m = FileDescriptor.class.getDeclaredMethod("getInt$");
            Integer fdInt = (Integer) m.invoke(fd);

            vpnService.protect(fdInt);
            NativeUtils.jniclose(fdInt);
        } catch (Throwable e) {
            Log.w(TAG, "Failed to retrieve fd from socket " + fd + ":" + e);
        }
    }

    /**
     * Handles every complete line and returns the rest. For example, "A\r\nB\nC" handles "A", then
     * "B", and returns "C" to wait for more input.
     */
    private String processInputLines(String inputLine) {
        while (inputLine.contains("\n")) {
            String[] parts = inputLine.split("\\r?\\n", 2);
            handleManagementLine(parts[0]);
            if (parts.length == 1) {
                inputLine = "";
            } else {
                inputLine = parts[1];
            }
        }
        return inputLine;
    }

    /**
     * For ">HOLD:Waiting", the command is "HOLD" and the content is everything after the first
     * colon. INFO and SUCCESS lines are ignored, and PROXY is answered only if the service
     * connected recently; otherwise the session disconnects.
     */
    private void handleManagementLine(String line) {
        if (OpenVpnService.isDebug()) {
            Log.d(TAG, ">:" + line);
        }

        if (line.startsWith(">") && line.contains(":")) {
            String[] parts = line.split(":", 2);
            String command = parts[0].substring(1);
            String content = parts[1];

            if (command.equals("INFO")) {
            } else if (command.equals("PASSWORD")) {
                handlePassword(content);
            } else if (command.equals("HOLD")) {
                handleHold();
            } else if (command.equals("NEED-OK")) {
                handleNeedOk(content);
            } else if (command.equals("BYTECOUNT")) {
                handleByteCount(content);
            } else if (command.equals("STATE")) {
                handleState(content);
            } else if (command.equals("PROXY")) {
                if (vpnService.isConnectedRecently()) {
                    handleProxy(content);
                } else {
                    StatAgent.logEvent(vpnService, "disallow_process_proxy");
                    disconnect();
                }
            } else if (command.equals("LOG")) {
                handleLog(content);
            } else if (command.equals("RSA_SIGN")) {
                handleRsaSign(content);
            } else if (command.equals("FATAL")) {
                handleFatal(content);
            } else if (command.equals("NOTIFY")) {
                handleNotify(content);
            } else if (command.equals("FORWARD")) {
                handleForward(content);
            } else if (command.equals("BYPASS")) {
                handleBypass(content);
            } else {
                Log.w(TAG, "MGMT: Got unrecognized command" + line);
            }
        } else if (line.startsWith("SUCCESS:")) {
        } else {
            Log.w(TAG, "Got unrecognized line from managment" + line);
        }
    }

    /**
     * Release now, or wait until resumeVpn if a pause is in effect.
     */
    private void handleHold() {
        if (canProceed) {
            releaseHold();
        } else {
            holdPending = true;
        }
    }

    /**
     * A release within 5 s of the previous one first sleeps 3 s on the reading thread, which also
     * delays the handling of further lines. It then sends, in order, the hold release, bytecount
     * every 2 s, state notifications and the drop-port ranges; with no config that is "drop-ports
     * 0,0,0,0".
     */
    private void releaseHold() {
        if (System.currentTimeMillis() - lastHoldReleaseMillis < 5000) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        holdPending = false;
        lastHoldReleaseMillis = System.currentTimeMillis();
        // The timestamps restart at release: the 30 s init check counts from
        // lastHoldReleaseMillis, the 5 min receive check from lastBytesInMillis, and the first
        // speed interval from lastByteCountMillis.
        lastByteCountMillis = System.currentTimeMillis();
        lastBytesInMillis = lastByteCountMillis;
        sendCommand("hold release\n");
        //启动BYTECOUNT回调
        sendCommand("bytecount " + BYTE_COUNT_INTERVAL + "\n");
        //开启State查询
        sendCommand("state on\n");
        //开启端口drop
        String dropCommand = "drop-ports " + udpDropStartPort + "," + udpDropEndPort + "," + tcpDropStartPort + "," + tcpDropEndPort + "\n";
        sendCommand(dropCommand);
    }

    /**
     * Lifts the pause and performs any hold release that was deferred while it lasted.
     */
    private void resumeVpn() {
        canProceed = true;
        if (holdPending) {
            releaseHold();
        }
    }

    /**
     * Every proxy query gets the same "proxy NONE" answer, whatever its content.
     */
    private void handleProxy(String line) {
        String proxyCommand = "proxy NONE\n";
        sendCommand(proxyCommand);
    }

    /**
     * The state name is the second comma-separated field, and states not listed here are ignored.
     * CONNECTED stores connectTimeMillis before updateStatus(8), which arms the disconnect on a
     * later RECONNECTING.
     */
    private void handleState(String line) {
        try {
            String[] args = line.split(",");
            if (args.length <= 1) {
                return;
            }

            if (args[1].equals("WAIT")) {
                updateStatus(5);
            } else if (args[1].equals("AUTH")) {
                updateStatus(6);
            } else if (args[1].equals("GET_CONFIG")) {
                updateStatus(7);
            } else if (args[1].equals("CONNECTED")) {
                connectTimeMillis = System.currentTimeMillis();
                updateStatus(8);
            } else if (args[1].equals("RECONNECTING")) {
                updateStatus(9);
            }
        } catch (Exception aie) {
            aie.printStackTrace();
        }
    }

    /**
     * Only a second field equal to server-pushed-connection-reset is acted on; it reports
     * killed_by_server and disconnects.
     */
    private void handleNotify(String line) {
        try {
            String[] args = line.split(",");
            if (args.length > 1 && args[1].equals("server-pushed-connection-reset")) {
                reportError("killed_by_server");
                disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleForward(String line) {
        String[] args = line.split(",");
        if (args.length < 3) {
            Log.w(TAG, "Invalid forward message:" + line);
            return;
        }

        try {
            ConcurrentMap<Integer, ForwardItem> items = null;
            if (args[0].equalsIgnoreCase("tcp")) {
                items = tcpForwards;
            } else if (args[0].equalsIgnoreCase("udp")) {
                items = udpForwards;
            } else {
                return;
            }

            String[] remoteHost = args[2].split(":");
            ForwardItem item = new ForwardItem();
            int srcPort = Integer.valueOf(args[1].split(":")[1]);
            item.srcPort = srcPort;
            item.remoteIp = remoteHost[0];
            item.remotePort = Integer.valueOf(remoteHost[1]);
            items.put(srcPort, item);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same format and parsing as handleForward, but entries go to the bypass maps.
     */
    private void handleBypass(String line) {
        String[] args = line.split(",");
        if (args.length < 3) {
            Log.w(TAG, "Invalid bypass message:" + line);
            return;
        }

        try {
            ConcurrentMap<Integer, ForwardItem> items = null;
            if (args[0].equalsIgnoreCase("tcp")) {
                items = tcpBypasses;
            } else if (args[0].equalsIgnoreCase("udp")) {
                items = udpBypasses;
            } else {
                return;
            }

            String[] remoteHost = args[2].split(":");
            ForwardItem item = new ForwardItem();
            int srcPort = Integer.valueOf(args[1].split(":")[1]);
            item.srcPort = srcPort;
            item.remoteIp = remoteHost[0];
            item.remotePort = Integer.valueOf(remoteHost[1]);
            items.put(srcPort, item);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Content is "in,out", the cumulative totals. Both timeout checks run before the totals are
     * updated, so a disconnect leaves them unchanged. Example: bytesIn 1,000,000 becoming
     * 1,204,800 after 2000 ms gives 204800 * 1000 / 2000 = 102400 B/s. Intervals of 1000 ms or
     * less, or 60 s or more, give zero speeds.
     */
    private void handleByteCount(String line) {
        try {
            String[] args = line.split(",");
            long inBytes = Long.valueOf(args[0]);
            long outBytes = Long.valueOf(args[1]);
            long now = System.currentTimeMillis();

            //前30s还没接收到字节，认为是有问题的，报告错误
            if (inBytes == 0 && (now - lastHoldReleaseMillis) > 30000) {
                reportError("client_init_timeout");
                disconnect();
            } else if (inBytes == bytesIn && (now - lastBytesInMillis) > 300000) {
                //5分钟内没有收到字节，认为连接有问题
                reportError("client_recv_timeout");
                disconnect();
            } else {
                long interval = now - lastByteCountMillis;
                if (interval > BYTE_COUNT_INTERVAL * 500 && interval < 60000) {
                    downloadSpeed = (inBytes - bytesIn) * 1000 / interval;
                    uploadSpeed = (outBytes - bytesOut) * 1000 / interval;
                } else {
                    downloadSpeed = 0L;
                    uploadSpeed = 0L;
                }
                // lastBytesInMillis moves only when the received total changes, so the 5 minute
                // check counts from the last real receive.
                if (inBytes != bytesIn) {
                    lastBytesInMillis = now;
                }
                bytesIn = inBytes;
                bytesOut = outBytes;
                lastByteCountMillis = now;

                if (UserSession.currentUser != null) {
                    UserSession.currentUser.updateTraffic(bytesIn + bytesOut);
                }
                broadcastTraffic();
                VpnStateTracker.onByteCount(inBytes, outBytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleFatal(String line) {
        reportError("FATAL:" + line);
        disconnect();
    }

    /**
     * The type is the text between the first pair of single quotes, and the message is everything
     * after the first colon of the content. Each known type ends with "needok '<type>' <status>".
     * Unknown types get no reply, and a successful OPENTUN replies inside openTunDevice.
     */
    private void handleNeedOk(String needed) {
        int p1 = needed.indexOf('\'') + 1;
        int p2 = needed.indexOf('\'', p1);
        String status;

        String whatToDo = needed.substring(p1, p2);
        String messageString = needed.split(":", 2)[1];

        if (whatToDo.equals("PROTECTFD")) {
            // Takes the descriptor that arrived earliest among those not yet used.
            FileDescriptor fdToProtect = protectFds.pollFirst();
            protectFd(fdToProtect);
            status = "ok";
        } else if (whatToDo.equals("DNSSERVER")) {
            vpnBuilder.addDnsServer(messageString);
            status = "ok";
        } else if (whatToDo.equals("DNSDOMAIN")) {
            vpnBuilder.addSearchDomain(messageString);
            status = "ok";
        } else if (whatToDo.equals("ROUTE")) {
            String[] parts = messageString.split(" ");
            if (parts.length >= 2) {
                // NetworkAddress turns the address/mask pair into the network address and prefix
                // length given to addRoute.
                NetworkAddress networkAddress = new NetworkAddress(parts[0], parts[1]);
                vpnBuilder.addRoute(networkAddress.getNetworkAddress(), networkAddress.getPrefixLength());
            } else {
                Log.w(TAG, "Invalid ROUTE message:" + messageString);
            }
            status = "ok";
        } else if (whatToDo.equals("ROUTE6")) {
            String[] parts = messageString.split("/");
            if (parts.length >= 2) {
                vpnBuilder.addRoute(parts[0], Integer.valueOf(parts[1]));
            } else {
                Log.w(TAG, "Invalid ROUTE6 message:" + messageString);
            }
            status = "ok";
        } else if (whatToDo.equals("IFCONFIG")) {
            // Field 0 is the address and field 2 the MTU; the prefix is 30 when field 3 is net30
            // and 31 otherwise.
            String[] parts = messageString.split(" ");
            if (parts.length >= 3) {
                vpnBuilder.setMtu(Integer.parseInt(parts[2]));
                final int netMode;
                if (parts.length >= 4 && parts[3].equals("net30")) {
                    netMode = 30;
                } else {
                    netMode = 31;
                }
                vpnBuilder.addAddress(parts[0], netMode);
            } else {
                Log.w(TAG, "Invalid ifconfig message:" + messageString);
            }
            status = "ok";
        } else if (whatToDo.equals("IFCONFIG6")) {
            String[] parts = messageString.split("/");
            if (parts.length >= 2) {
                vpnBuilder.addAddress(parts[0], Integer.valueOf(parts[1]));
            } else {
                Log.w(TAG, "Invalid IFCONFIG6 message:" + messageString);
            }
            status = "ok";
        } else if (whatToDo.equals("PERSIST_TUN_ACTION")) {
            status = "NOACTION";
        } else if (whatToDo.equals("OPENTUN")) {
            // On success the ok reply has already been sent with the descriptor, so nothing more
            // is sent here.
            if (openTunDevice(whatToDo, messageString)) {
                return;
            } else {
                status = "cancel";
            }
        } else {
            Log.e(TAG, "Unkown needok command " + needed);
            return;
        }

        String command = String.format(Locale.US, "needok '%s' %s\n", whatToDo, status);
        sendCommand(command);
    }

    /**
     * Builds the interface from every address, route and DNS setting added by earlier need-ok
     * messages. Only "tun" is accepted, and a null from establish gives a cancel reply. The tun
     * descriptor is attached to the needok write and then cleared, so later commands do not carry
     * it. Closing the local copy afterwards leaves the copy the receiver got through the socket.
     */
    private boolean openTunDevice(String name, String msg) {
        if (!msg.equals("tun")) {
            Log.w(TAG, String.format("Device type %s requested, but only tun is possible with the Android API, sorry!", msg));
            return false;
        }

        ParcelFileDescriptor pfd = vpnBuilder.establish();
        if (pfd == null) {
            return false;
        }

        int fdInt = pfd.getFd();

        try {
            FileDescriptor[] fds = {pfd.getFileDescriptor()};
            clientSocket.setFileDescriptorsForSend(fds);

            String command = String.format(Locale.US, "needok '%s' %s\n", name, "ok");
            sendCommand(command);
            clientSocket.setFileDescriptorsForSend(null);
            pfd.close();

            if (OpenVpnService.isDebug()) {
                Log.i(TAG, "Sending VPN Service FD to openvpn client:" + fdInt);
            }

            return true;
        } catch (Exception ex) {
            Log.w(TAG, "Could not send fd over socket:" + ex);
            // The cancel reply follows, so the tun interface is not left open.
            try {
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * The type is the first quoted text. A message starting with Verification Failed reports the
     * error and disconnects, and a code of 2001 between "['" and "']" also resets the stored times
     * and VIP state; a code that cannot be parsed stays 0. Private Key prompts get one password
     * command, and Auth prompts get a username and then a password, both escaped.
     */
    private void handlePassword(String needed) {
        String type;

        try {
            int p1 = needed.indexOf('\'') + 1;
            int p2 = needed.indexOf('\'', p1);
            type = needed.substring(p1, p2);

            if (needed.startsWith("Verification Failed")) {
                handleAuthFailure(type, needed.substring(p2 + 1));

                int errorCode = 0;
                try {
                    errorCode = Integer.valueOf(needed.substring(needed.indexOf("['") + 2, needed.indexOf("']")));
                } catch (Exception e) {
                }
                //错误码2001：重置用户信息时间和VIP状态
                if (errorCode == 2001) {
                    VpnPrefs.getInstance().setUpdateUserInfoTime(0L);
                    VpnPrefs.getInstance().setPingServerTime(0L);
                    VpnManager.obtainInstance(vpnService).clearVipState(true);
                }
                return;
            }
        } catch (StringIndexOutOfBoundsException sioob) {
            Log.e(TAG, "Could not parse management Password command: " + needed);
            return;
        }

        if (type.equals("Private Key")) {
            String pw = DeviceInfo.getUserName();
            String command = String.format(Locale.US, "password '%s' %s\n", type, escapeArgument(pw));
            sendCommand(command);
        } else if (type.equals("Auth")) {
            String username = DeviceInfo.getUserName();
            String pw = DeviceInfo.getPassword();
            String command = String.format(Locale.US, "username '%s' %s\n", type, escapeArgument(username));
            sendCommand(command);
            command = String.format(Locale.US, "password '%s' %s\n", type, escapeArgument(pw));
            sendCommand(command);
        } else {
            Log.w(TAG, String.format(Locale.US, "Openvpn requires Authentication type '%s' but no password/key information available", type));
        }
    }

    private void handleAuthFailure(String type, String error) {
        reportError("AUTH:" + type + error);
        disconnect();
    }

    /**
     * canProceed becomes false so the next HOLD is deferred; SIGUSR1 is sent only when the client
     * is not already holding.
     */
    private void pause() {
        canProceed = false;
        if (!holdPending) {
            sendCommand("signal SIGUSR1\n");
        }
    }

    /**
     * With no signature, an empty rsa-sig block is still sent before disconnecting; otherwise the
     * signature goes between the rsa-sig line and END.
     */
    private void handleRsaSign(String data) {
        String signature = signData(data);
        if (TextUtils.isEmpty(signature)) {
            sendCommand("rsa-sig\n");
            sendCommand("\nEND\n");
            disconnect();
        } else {
            sendCommand("rsa-sig\n");
            sendCommand(signature);
            sendCommand("\nEND\n");
        }
    }

    private void handleLog(String line) {
    }

    /**
     * Sends the cumulative totals and the speeds; each speed reads as 0 when no byte count has
     * come in for 10 s.
     */
    private void broadcastTraffic() {
        if (OpenVpnService.isDebug()) {
            Log.v(TAG, "Up:" + getUploadSpeed() + " b/s, Down:" + getDownloadSpeed() + " b/s");
        }

        Intent intent = new Intent(BroadcastActions.getTrafficAction(vpnService));
        intent.putExtra("sent", bytesOut);
        intent.putExtra("recv", bytesIn);
        intent.putExtra("upload_speed", getUploadSpeed());
        intent.putExtra("down_speed", getDownloadSpeed());
        vpnService.sendBroadcast(intent);
    }

    private String signData(String data) {
        return null;
    }

    /**
     * pause sends SIGUSR1, and resumeVpn then restores canProceed, so the HOLD that follows is
     * released at once, still subject to the 5 s throttle. If a hold was already pending, the
     * resume releases it directly.
     */
    public void reconnect() {
        pause();
        resumeVpn();
    }

    /**
     * SIGINT must be sent before the sockets close, because sendCommand writes nothing once
     * clientSocket is null. Closing also stops the read loop in run().
     */
    public void disconnect() {
        sendCommand("signal SIGINT\n");
        closeClientSocket();
        closeSockets();
    }

    /**
     * True only for a session over 5 minutes that received more than 200 KiB; for example, 400 s
     * with 300 KiB gives true. durationSeconds is set only when run() finishes.
     */
    public boolean wouldReconect() {
        return durationSeconds > 5 * 60 && (bytesIn / 1024) > 200;
    }

    /**
     * Reads the drop_p2p config and skips it for logged-in users unless include_vip is true. It
     * expects udp and tcp arrays of [start, end]. If the tcp array is missing, the udp values
     * already read are kept.
     */
    private void loadDropPortConfig() {
        JSONObject control = ConfigLoader.getConfig("drop_p2p");
        if (control == null) {
            return;
        }

        boolean includeVip = control.optBoolean("include_vip", false);
        if (!includeVip && UserSession.isLoggedIn()) {
            return;
        }

        try {
            JSONArray array = control.getJSONArray("udp");
            udpDropStartPort = array.getInt(0);
            udpDropEndPort = array.getInt(1);
            array = control.getJSONArray("tcp");
            tcpDropStartPort = array.getInt(0);
            tcpDropEndPort = array.getInt(1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
