/*
 * Stand-in for the OpenVPN client's end of its management interface (OpenVPN cannot be had):
 * connects to the Unix socket that the app listens on, writes lines ending in CRLF as OpenVPN does
 * and reads the app's commands line by line. OpenVpnClient speaks through it; tests may too.
 */
package stubs.vpn;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

public class ManagementClient {
    private final SocketChannel channel;
    private final ByteBuffer buffer = ByteBuffer.allocate(4096);
    private final StringBuilder pending = new StringBuilder();

    private ManagementClient(SocketChannel channel) {
        this.channel = channel;
    }

    /**
     * The Unix socket for a file name. Unix takes names of at most 107 bytes and the host's
     * directories can be deeper: a longer name is given a short one in the temp dir.
     */
    public static String socketName(String path) {
        return path.length() < 100 ? path : new File(System.getProperty("java.io.tmpdir"), "sock-" + Integer.toHexString(path.hashCode())).getPath();
    }

    public static ManagementClient connect(String path) throws IOException {
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        channel.connect(UnixDomainSocketAddress.of(socketName(path)));
        return new ManagementClient(channel);
    }

    public void send(String line) throws IOException {
        sendRaw(line + "\r\n");
    }

    public synchronized void sendRaw(String text) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        while (bytes.hasRemaining()) {
            channel.write(bytes);
        }
    }

    /** The next command of the app, without its line end; null once the app closed the socket. */
    public String readCommand() throws IOException {
        int end;
        while ((end = pending.indexOf("\n")) < 0) {
            buffer.clear();
            if (channel.read(buffer) < 0) {
                return null;
            }
            pending.append(new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8));
        }
        String line = pending.substring(0, end);
        pending.delete(0, end + 1);
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    public void close() {
        try {
            channel.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
