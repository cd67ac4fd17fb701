/*
 * Stand-in for the host's VpnService.protect(DatagramSocket), which Robolectric lacks (the
 * framework's reaches for a socket method that only Android's Java has): Robolectric's own VPN
 * service shadow, which protects TCP sockets, with UDP sockets protected too.
 */
package stubs.shadows;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
