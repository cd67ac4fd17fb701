package co.mellevel.lib.openvpn;

/**
 * A port forward or bypass that the client announced: its local source port and the remote end.
 */
public class ForwardItem {
    public int srcPort;
    public String remoteIp;
    public int remotePort;
}
