package co.mellevel.lib.model;

/**
 * A port that takes obfuscated traffic: the client needs the key and the control channel MTU.
 */
public class ObfuscatedPort extends ServerPort {
    public String obscureKey;
    public int mtu;

    public ObfuscatedPort(String obscureKey, int mtu, String host, String protocol, int port) {
        super(host, protocol, port);
        this.obscureKey = obscureKey;
        this.mtu = mtu;
    }
}
