/*
 * Stand-in for the VPN API and for the VPN servers behind its list (the maker's servers, which
 * cannot be had). The API listens on 127.0.0.1 at a port of its own; point the app at getUrl()
 * through the online-config key vpn_sdk_api. Each port of the list in stubs/vpn_servers.json is a
 * VPN server on its group's loopback host, opened at a free port: the list is served with the
 * ports the servers really got. A VPN server answers pings, checks the credentials that the API
 * issued and echoes the client's traffic.
 */
package stubs.vpn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class VpnApiServer {
    /** The tunnel settings that a server pushes: ifconfig, route and DNS server. */
    static final String PUSHED_CONFIG = "10.8.0.6 255.255.255.252 1500 net30;0.0.0.0 0.0.0.0;10.8.0.1";

    private static VpnApiServer instance;

    private final HttpServer http;
    private final JSONObject serverList;
    private final Set<String> vipHosts = new HashSet<>();
    private final Map<String, Closeable> ports = new ConcurrentHashMap<>();
    /** Host of each closed port, by "protocol:port". */
    private final Map<String, String> closed = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> accountsByDevice = new ConcurrentHashMap<>();
    private final Map<Integer, JSONObject> accounts = new ConcurrentHashMap<>();
    private final Map<Integer, JSONObject> vipInfos = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> posts = new ConcurrentHashMap<>();
    private final Set<Socket> clients = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final Set<SocketAddress> udpClients = Collections.newSetFromMap(new ConcurrentHashMap<SocketAddress, Boolean>());
    private final SecureRandom random = new SecureRandom();
    private volatile boolean refuseActivation;
    private volatile boolean responding = true;
    private int nextUserId = 1001;

    private interface Closeable {
        void close();
    }

    /** The one stand-in of this process, started on first use from stubs/vpn_servers.json. */
    public static synchronized VpnApiServer get() throws Exception {
        if (instance == null) {
            instance = new VpnApiServer(new File("stubs/vpn_servers.json"));
        }
        return instance;
    }

    private VpnApiServer(File listFile) throws Exception {
        serverList = new JSONObject(new String(Files.readAllBytes(listFile.toPath()), StandardCharsets.UTF_8));
        openServers(serverList.getJSONArray("servers"), false);
        openServers(serverList.optJSONArray("vip_servers"), true);
        JSONArray ext = serverList.optJSONArray("ext");
        for (int i = 0; ext != null && i < ext.length(); i++) {
            openServers(ext.getJSONObject(i).optJSONArray("servers"), true);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        http.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    /** The list as the API serves it, with the ports the servers got. */
    public JSONObject getServerList() {
        return serverList;
    }

    /** From now on activation answers status -1, an illegal user. */
    public void setRefuseActivation(boolean refuse) {
        refuseActivation = refuse;
    }

    /** An overloaded server: credentials get no answer while this is false. */
    public void setResponding(boolean responding) {
        this.responding = responding;
    }

    /** What a purchase would do: the user is VIP until expireTime, with remainTime left. */
    public void grantVip(int userId, long expireTime, long remainTime) throws Exception {
        vipInfos.put(userId, new JSONObject().put("expire_time", expireTime).put("remain_time", remainTime).put("auto_renewing", false));
    }

    /** The JSON bodies posted to an API path such as "/service/ping/". */
    public List<JSONObject> getPosts(String path) {
        List<JSONObject> list = posts.get(path);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
    }

    /** Takes a VPN server down, e.g. closePort("udp", 40123), until reopenPorts. */
    public void closePort(String protocol, int port) {
        Closeable server = ports.remove(protocol + ":" + port);
        if (server != null) {
            server.close();
        }
    }

    /** Opens again, at the same ports, the servers that closePort took down. */
    public void reopenPorts() throws IOException {
        for (Map.Entry<String, String> entry : new HashMap<>(closed).entrySet()) {
            String[] key = entry.getKey().split(":");
            closed.remove(entry.getKey());
            openPort(entry.getValue(), key[0], Integer.parseInt(key[1]));
        }
    }

    /** Drops every VPN client, as a server restart would. */
    public void dropClients() {
        for (Socket socket : clients) {
            closeQuietly(socket);
        }
        udpClients.clear();
    }

    private void openServers(JSONArray groups, boolean vip) throws Exception {
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            String host = group.getString("host");
            if (vip) {
                vipHosts.add(host);
            }
            JSONObject config = group.getJSONObject("config");
            for (String key : new String[]{"ports", "prior_ports"}) {
                JSONObject portsConfig = config.optJSONObject(key);
                if (portsConfig != null) {
                    openPorts(host, "tcp", portsConfig.optJSONArray("tcp"));
                    openPorts(host, "udp", portsConfig.optJSONArray("udp"));
                }
            }
        }
    }

    /** Opens a server for each listed port and writes the port it got into the list. */
    private void openPorts(String host, String protocol, JSONArray listed) throws Exception {
        for (int i = 0; listed != null && i < listed.length(); i++) {
            listed.put(i, openPort(host, protocol, 0));
        }
    }

    /** Opens a VPN server at the port, or at a free one for port 0; returns the port. */
    private int openPort(final String host, final String protocol, int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
        final java.io.Closeable server;
        if (protocol.equals("tcp")) {
            final ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(address);
            port = socket.getLocalPort();
            server = socket;
            startThread(new Runnable() {
                @Override
                public void run() {
                    acceptTcp(socket, host);
                }
            });
        } else {
            final DatagramSocket socket = new DatagramSocket(address);
            port = socket.getLocalPort();
            server = socket;
            startThread(new Runnable() {
                @Override
                public void run() {
                    serveUdp(socket, host);
                }
            });
        }
        final int opened = port;
        ports.put(protocol + ":" + port, new Closeable() {
            @Override
            public void close() {
                closeQuietly(server);
                closed.put(protocol + ":" + opened, host);
            }
        });
        return port;
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "vpn-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptTcp(ServerSocket server, final String host) {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                startThread(new Runnable() {
                    @Override
                    public void run() {
                        serveTcp(socket, host);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One line of credentials, one line of answer, then an echo of all the client sends. */
    private void serveTcp(Socket socket, String host) {
        clients.add(socket);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line = reader.readLine();
            if (line == null) {
                return;
            }
            while (!responding && reader.read() != -1) {
                // keeps the client waiting
            }
            String answer = checkCredentials(line, host);
            OutputStream out = socket.getOutputStream();
            out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (answer.startsWith("OK")) {
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    out.write(new String(buffer, 0, read).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(socket);
            closeQuietly(socket);
        }
    }

    /**
     * Answers an OpenVPN client reset (a ping) with a server reset, credentials with OK or FAIL,
     * and echoes the datagrams of clients that passed.
     */
    private void serveUdp(DatagramSocket server, String host) {
        byte[] buffer = new byte[2048];
        while (!server.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                server.receive(packet);
                SocketAddress peer = packet.getSocketAddress();
                byte[] reply;
                if (packet.getLength() > 0 && buffer[0] == 7 << 3) {
                    reply = new byte[14];
                    random.nextBytes(reply);
                    reply[0] = 8 << 3;
                } else if (udpClients.contains(peer)) {
                    reply = new byte[packet.getLength()];
                    System.arraycopy(buffer, 0, reply, 0, reply.length);
                } else if (responding) {
                    String answer = checkCredentials(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).trim(), host);
                    if (answer.startsWith("OK")) {
                        udpClients.add(peer);
                    }
                    reply = answer.getBytes(StandardCharsets.UTF_8);
                } else {
                    continue;
                }
                server.send(new DatagramPacket(reply, reply.length, peer));
            } catch (IOException e) {
                // closed, or a peer that went away
            }
        }
    }

    /**
     * "AUTH user password": the user is the account's id and the password the connect parameters,
     * which carry its token. A VIP server wants a VIP user (2001); a wrong token is 1001.
     */
    String checkCredentials(String line, String host) {
        try {
            String[] parts = line.split(" ", 3);
            JSONObject account = accounts.get(Integer.valueOf(parts[1]));
            JSONObject params = new JSONObject(parts[2]);
            if (!parts[0].equals("AUTH") || account == null || !account.getString("token").equals(params.optString("token"))) {
                return "FAIL 1001";
            }
            if (vipHosts.contains(host) && !isVip(account.getInt("user_id"))) {
                return "FAIL 2001";
            }
            return "OK " + PUSHED_CONFIG;
        } catch (Exception e) {
            return "FAIL 1001";
        }
    }

    private boolean isVip(int userId) {
        JSONObject vip = vipInfos.get(userId);
        return vip != null && (vip.optLong("remain_time") > 0 || vip.optLong("expire_time") > System.currentTimeMillis());
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        int status = 200;
        String body = "{}";
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            List<JSONObject> list = posts.get(path);
            if (list == null) {
                list = Collections.synchronizedList(new ArrayList<JSONObject>());
                posts.put(path, list);
            }
            list.add(request);
            if (path.equals("/v2/activate/")) {
                body = activate(request).toString();
            } else if (path.equals("/v2/query/servers_list/") || path.equals("/v4/query/data/remains/")) {
                int userId = request.optInt("user_id");
                if (!isAuthorized(userId, request.optString("nonce"), exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
                    status = 401;
                } else if (path.startsWith("/v2")) {
                    body = serverList.toString();
                } else {
                    JSONObject vip = vipInfos.get(userId);
                    vip = vip == null ? new JSONObject() : new JSONObject(vip.toString());
                    body = vip.put("request_time", System.currentTimeMillis()).toString();
                }
            } else if (!path.equals("/service/ping/") && !path.equals("/service/conn_record/")) {
                status = 404;
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (encoding != null && encoding.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One account per device: a new device gets a new user id and token. */
    private synchronized JSONObject activate(JSONObject request) throws Exception {
        String device = request.optString("device_id");
        JSONObject account = accountsByDevice.get(device);
        if (account == null) {
            byte[] token = new byte[16];
            random.nextBytes(token);
            account = new JSONObject()
                    .put("user_id", nextUserId++)
                    .put("token", hex(token))
                    .put("activated_at", String.valueOf(System.currentTimeMillis() / 1000));
            accountsByDevice.put(device, account);
            accounts.put(account.getInt("user_id"), account);
        }
        return new JSONObject(account.toString()).put("status", refuseActivation ? -1 : 1);
    }

    /** X-Auth-Token is the HMAC-SHA256 of the nonce keyed with the user's token. */
    private boolean isAuthorized(int userId, String nonce, String authToken) throws Exception {
        JSONObject account = accounts.get(userId);
        if (account == null || authToken == null) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(account.getString("token").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(nonce.getBytes(StandardCharsets.UTF_8))).equals(authToken);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
