/*
 * Stand-in for Android's LocalServerSocket, which Robolectric lacks: a Robolectric shadow that
 * accepts on the Unix-domain channel that a LocalSocket (ShadowLocalSocket) bound.
 */
package stubs.shadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Accepts only on a descriptor that ShadowLocalSocket.bind registered, where Android's
 * LocalServerSocket takes any bound socket descriptor and listens on it.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel server;

    @Implementation
    protected void __constructor__(FileDescriptor descriptor) throws IOException {
        server = ShadowLocalSocket.listeningOn(descriptor);
        if (server == null) {
            throw new IOException("the descriptor is not a bound socket");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).setChannel(server.accept());
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
    }
}
