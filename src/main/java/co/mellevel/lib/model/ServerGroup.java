package co.mellevel.lib.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A VPN server host with its ports. Sorted by ping time, fastest first; groups with no ping time
 * come last.
 */
public class ServerGroup implements Comparable<ServerGroup>, Serializable {
    public String country;
    public String city;
    public String host;
    public int load;
    /** A VIP or custom server, for VIP users only. */
    public boolean premium;
    public ServerType type;
    /** Milliseconds of the fastest port; 0 when no port answered. */
    public int pingTime;
    /** A port answered the last ping. */
    public boolean connected;
    private List<ServerEntry> ports = new ArrayList<>();

    public ServerGroup(String country) {
        this.country = country;
    }

    public List<ServerEntry> getPorts() {
        return ports;
    }

    public void setPorts(List<ServerEntry> ports) {
        this.ports = ports;
    }

    public void copyPorts(List<ServerEntry> ports) {
        this.ports = new ArrayList<>(ports);
    }

    /** The same host, listed again. */
    public boolean matches(ServerGroup other) {
        return TextUtils.equals(host, other.host);
    }

    /** The same location of the same type. */
    public boolean isSameGroup(ServerGroup other) {
        return type == other.type && TextUtils.equals(country, other.country);
    }

    public boolean isDisabled() {
        return ports == null || ports.isEmpty();
    }

    @Override
    public int compareTo(ServerGroup other) {
        if ((pingTime > 0) != (other.pingTime > 0)) {
            return pingTime > 0 ? -1 : 1;
        }
        return Integer.compare(pingTime, other.pingTime);
    }
}
