/*
 * Stand-in for Android's LocalSocket, which Robolectric lacks: a Robolectric shadow over Java's
 * Unix-domain channels. bind listens on a filesystem name, shortened as ManagementClient.socketName
 * does when the host's is too long (LocalServerSocket accepts from the descriptor); an accepted socket reads and writes through its channel. Java passes no file
 * descriptors over these sockets: none arrive, and those set for sending are not sent.
 */
package stubs.shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.WeakHashMap;

import stubs.vpn.ManagementClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Links a bound socket to ShadowLocalServerSocket through a static map from each socket's
 * descriptor to its listening channel, so bind must run before a server socket is built from
 * getFileDescriptor, or that constructor throws.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static final Map<FileDescriptor, ServerSocketChannel> listening = new WeakHashMap<>();

    private final FileDescriptor descriptor = new FileDescriptor();
    private ServerSocketChannel server;
    private SocketChannel channel;
    private InputStream input;
    private OutputStream output;
    private volatile boolean closed;

    static ServerSocketChannel listeningOn(FileDescriptor descriptor) {
        synchronized (listening) {
            return listening.get(descriptor);
        }
    }

    void setChannel(SocketChannel channel) {
        this.channel = channel;
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        // Abstract and reserved names throw here, though Android's LocalSocket binds in every
        // namespace.
        if (address.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only filesystem names are served");
        }
        ServerSocketChannel channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.bind(UnixDomainSocketAddress.of(ManagementClient.socketName(address.getName())));
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        server = channel;
        synchronized (listening) {
            listening.put(descriptor, channel);
        }
    }

    @Implementation
    protected boolean isBound() {
        return server != null || channel != null;
    }

    /** Kept only: an accept waits until a client comes or the socket is closed. */
    @Implementation
    protected void setSoTimeout(int timeout) {
    }

    /**
     * Gives a new FileDescriptor that wraps no open descriptor and serves only as this socket's
     * key in the listening map, where Android gives the socket's real descriptor.
     */
    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor;
    }

    @Implementation
    protected synchronized InputStream getInputStream() throws IOException {
        if (channel == null) {
            throw new IOException("not connected");
        }
        if (input == null) {
            input = new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] bytes, int offset, int length) throws IOException {
                    return channel.read(ByteBuffer.wrap(bytes, offset, length));
                }
            };
        }
        return input;
    }

    @Implementation
    protected synchronized OutputStream getOutputStream() throws IOException {
        if (channel == null) {
            throw new IOException("not connected");
        }
        if (output == null) {
            output = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
                    while (buffer.hasRemaining()) {
                        channel.write(buffer);
                    }
                }
            };
        }
        return output;
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        return null;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] descriptors) {
    }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        if (server != null) {
            server.close();
        }
        if (channel != null) {
            channel.close();
        }
    }

    @Implementation
    protected boolean isClosed() {
        return closed;
    }
}
