package co.mellevel.lib.net;

import co.mellevel.lib.model.ServerEntry;
import co.mellevel.lib.model.ServerGroup;
import co.mellevel.lib.openvpn.OpenVpnService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Pings a batch of server groups, each group on a thread of its own: a TCP port answers when it
 * accepts a connection, a UDP port when it answers an OpenVPN client reset packet. Ports that do
 * not answer are dropped from their group, and the group's ping time is its fastest port's. The
 * ping sockets are protected from the VPN while it runs.
 */
public class VpnServerInfo {
    private static final int TIMEOUT_MILLIS = 3000;

    private List<ServerGroup> servers = new ArrayList<>();

    public void setServers(List<ServerGroup> servers) {
        this.servers = servers;
    }

    public void ping() {
        List<Thread> threads = new ArrayList<>();
        for (final ServerGroup group : servers) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    pingGroup(group);
                }
            }, "ping-" + group.host);
            thread.start();
            threads.add(thread);
        }
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        OpenVpnService.removeProtectingSockets(this);
    }

    private void pingGroup(ServerGroup group) {
        List<ServerEntry> answered = new ArrayList<>();
        int best = 0;
        for (ServerEntry entry : group.getPorts()) {
            long start = System.nanoTime();
            if (ping(entry)) {
                int millis = (int) Math.max(1, (System.nanoTime() - start) / 1000000);
                best = best == 0 ? millis : Math.min(best, millis);
                answered.add(entry);
            }
        }
        group.setPorts(answered);
        group.pingTime = best;
        group.connected = !answered.isEmpty();
    }

    private boolean ping(ServerEntry entry) {
        InetSocketAddress address = new InetSocketAddress(entry.host, entry.port);
        try {
            if ("tcp".equals(entry.protocol)) {
                try (Socket socket = new Socket()) {
                    OpenVpnService.addSocketToProtect(this, socket);
                    socket.connect(address, TIMEOUT_MILLIS);
                }
            } else {
                try (DatagramSocket socket = new DatagramSocket()) {
                    OpenVpnService.addSocketToProtect(this, socket);
                    socket.setSoTimeout(TIMEOUT_MILLIS);
                    socket.connect(address);
                    // P_CONTROL_HARD_RESET_CLIENT_V2, key 0: opcode, session id, no acks, packet id 0
                    byte[] reset = new byte[14];
                    new SecureRandom().nextBytes(reset);
                    reset[0] = 7 << 3;
                    reset[9] = 0;
                    reset[10] = reset[11] = reset[12] = reset[13] = 0;
                    socket.send(new DatagramPacket(reset, reset.length));
                    socket.receive(new DatagramPacket(new byte[1500], 1500));
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
