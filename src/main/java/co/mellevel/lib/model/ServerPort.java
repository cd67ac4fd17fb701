/*
 * A ServerEntry set from host, protocol and port alone; id and region keep their defaults.
 */
package co.mellevel.lib.model;

public class ServerPort extends ServerEntry {
    public ServerPort(String host, String protocol, int port) {
        this.host = host;
        this.protocol = protocol;
        this.port = port;
    }
}
