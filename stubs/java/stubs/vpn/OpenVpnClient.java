/*
 * Stand-in for the OpenVPN client executable (OpenVPN cannot be had). Run as
 * "OpenVpnClient --config client.conf": it reads the config's remote, proto and management lines,
 * connects to the app's management socket and speaks the client side of the management protocol:
 * hold, credentials, state changes, NEED-OK for the tunnel settings that the server pushes, and a
 * byte count of the traffic it really exchanges with the VPN server (VpnApiServer echoes it). A
 * server it cannot reach ends it; refused credentials are reported with the server's error code;
 * "signal SIGINT" ends it. Like OpenVPN it deletes the management socket when it ends.
 */
package stubs.vpn;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class OpenVpnClient {
    private static final int PAYLOAD = 256;

    private final Map<String, String> config;
    private final ManagementClient management;
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private volatile int byteCountSeconds;
    private volatile String username;
    private volatile String password;
    private long bytesIn;
    private long bytesOut;
    private Socket tcp;
    private DatagramSocket udp;

    private OpenVpnClient(Map<String, String> config, ManagementClient management) {
        this.config = config;
        this.management = management;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> config = new HashMap<>();
        // Only the first word of each line is read as a key, with the rest as its value; unlike
        // OpenVPN, no directive is checked, and a repeated one keeps its last value.
        for (String line : Files.readAllLines(Paths.get(args[Arrays.asList(args).indexOf("--config") + 1]))) {
            String[] parts = line.trim().split(" ", 2);
            config.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        String management = config.get("management").split(" ")[0];
        final Path socket = Paths.get(ManagementClient.socketName(management));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    Files.deleteIfExists(socket);
                } catch (IOException e) {
                    // nothing left to clean
                }
            }
        });
        OpenVpnClient client = new OpenVpnClient(config, ManagementClient.connect(management));
        try {
            client.run();
        } catch (Exception e) {
            System.out.println("Exiting: " + e);
        }
        System.exit(0);
    }

    private void run() throws Exception {
        Thread reader = new Thread() {
            @Override
            public void run() {
                readCommands();
            }
        };
        reader.setDaemon(true);
        reader.start();
        management.send(">INFO:OpenVPN Management Interface Version 1 -- type 'help' for more info");
        management.send(">HOLD:Waiting for hold release:0");
        await("hold release");

        state("WAIT", "", "");
        String[] remote = config.get("remote").split(" ");
        InetSocketAddress server = new InetSocketAddress(remote[0], Integer.parseInt(remote[1]));
        try {
            connect(server);
        } catch (IOException e) {
            System.out.println("Cannot reach " + server + ": " + e);
            state("EXITING", "connection-failed", "");
            return;
        }

        management.send(">PASSWORD:Need 'Auth' username/password");
        await("password");
        state("AUTH", "", "");
        // Credentials go to the server as one plain-text line, without the TLS that OpenVPN uses.
        String answer = exchange("AUTH " + username + " " + password);
        if (!answer.startsWith("OK ")) {
            management.send(">PASSWORD:Verification Failed: 'Auth' ['" + answer.substring("FAIL ".length()) + "']");
            await("signal");
            return;
        }

        state("GET_CONFIG", "", "");
        String[] pushed = answer.substring("OK ".length()).split(";");
        String[][] needed = {{"IFCONFIG", pushed[0]}, {"ROUTE", pushed[1]}, {"DNSSERVER", pushed[2]}, {"OPENTUN", "tun"}};
        for (String[] need : needed) {
            management.send(">NEED-OK:Need '" + need[0] + "' confirmation MSG:" + need[1]);
            if (!await("needok '" + need[0] + "'").endsWith(" ok")) {
                management.send(">FATAL:" + need[0] + " was not confirmed");
                return;
            }
        }
        state("CONNECTED", "SUCCESS", pushed[0].split(" ")[0] + "," + remote[0]);

        long lastCount = System.currentTimeMillis();
        // No tunnel device carries traffic here: a 256-character line echoed by the server every
        // 200 ms stands in for it. BYTECOUNT therefore reports only this traffic plus the AUTH
        // exchange.
        String payload = new String(new char[PAYLOAD]).replace('\0', 'x');
        while (true) {
            try {
                if (!exchange(payload).equals(payload)) {
                    throw new IOException("the server lost the session");
                }
            } catch (IOException e) {
                // OpenVPN would try the server again after a reset; this client only waits for a
                // signal and then ends.
                state("RECONNECTING", "connection-reset", "");
                await("signal");
                return;
            }
            if (byteCountSeconds > 0 && System.currentTimeMillis() - lastCount >= byteCountSeconds * 1000L) {
                lastCount = System.currentTimeMillis();
                management.send(">BYTECOUNT:" + bytesIn + "," + bytesOut);
            }
            Thread.sleep(200);
        }
    }

    /** TCP: connected. UDP: the server answered a client reset. */
    private void connect(InetSocketAddress server) throws IOException {
        if (config.get("proto").startsWith("tcp")) {
            tcp = new Socket();
            tcp.connect(server, 5000);
        } else {
            udp = new DatagramSocket();
            udp.connect(server);
            udp.setSoTimeout(5000);
            byte[] reset = new byte[14];
            reset[0] = 7 << 3;
            udp.send(new DatagramPacket(reset, reset.length));
            udp.receive(new DatagramPacket(new byte[1500], 1500));
            udp.setSoTimeout(0);
        }
    }

    /** Sends one message to the server and returns its answer, counting the bytes both ways. */
    private String exchange(String message) throws IOException {
        byte[] out = (message + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] in;
        if (tcp != null) {
            tcp.getOutputStream().write(out);
            InputStream stream = tcp.getInputStream();
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = stream.read()) != '\n') {
                if (c < 0) {
                    throw new IOException("the server closed the connection");
                }
                line.append((char) c);
            }
            in = (line + "\n").getBytes(StandardCharsets.UTF_8);
        } else {
            udp.send(new DatagramPacket(out, out.length));
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            udp.receive(packet);
            in = Arrays.copyOf(packet.getData(), packet.getLength());
        }
        bytesOut += out.length;
        bytesIn += in.length;
        return new String(in, StandardCharsets.UTF_8).trim();
    }

    private void state(String name, String description, String addresses) throws IOException {
        management.send(">STATE:" + System.currentTimeMillis() / 1000 + "," + name + "," + description + "," + addresses);
    }

    /** Waits for the app's command that starts with the prefix. */
    private String await(String prefix) throws InterruptedException {
        while (true) {
            String command = commands.take();
            if (command.startsWith(prefix)) {
                return command;
            }
        }
    }

    /** Answers the app's commands; the end of the socket or "signal" ends the client. */
    private void readCommands() {
        try {
            String command;
            while ((command = management.readCommand()) != null) {
                System.out.println("MANAGEMENT: CMD '" + (command.startsWith("password") ? "password [...]" : command) + "'");
                List<String> words = Arrays.asList(command.split(" ", 3));
                // Any signal ends the client, while OpenVPN restarts rather than exits on SIGHUP
                // or SIGUSR1.
                if (words.get(0).equals("signal")) {
                    management.send(">STATE:" + System.currentTimeMillis() / 1000 + ",EXITING," + words.get(1) + ",");
                    break;
                } else if (words.get(0).equals("bytecount")) {
                    byteCountSeconds = Integer.parseInt(words.get(1));
                } else if (words.get(0).equals("username")) {
                    username = unquote(words.get(2));
                } else if (words.get(0).equals("password")) {
                    password = unquote(words.get(2));
                }
                // Every command but signal, known or not, is answered with SUCCESS and its first
                // word; OpenVPN answers an unknown command with an error.
                management.send("SUCCESS: " + words.get(0));
                commands.put(command);
            }
        } catch (Exception e) {
            System.out.println("Management: " + e);
        }
        System.exit(0);
    }

    /** An argument as OpenVPN parses it: a quoted one takes each backslash-escaped character. */
    static String unquote(String argument) {
        if (!argument.startsWith("\"")) {
            return argument;
        }
        StringBuilder value = new StringBuilder();
        for (int i = 1; i < argument.length() && argument.charAt(i) != '"'; i++) {
            if (argument.charAt(i) == '\\') {
                i++;
            }
            value.append(argument.charAt(i));
        }
        return value.toString();
    }
}
