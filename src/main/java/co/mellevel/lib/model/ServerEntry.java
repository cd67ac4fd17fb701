package co.mellevel.lib.model;

import java.io.Serializable;

/**
 * One way into a server group: a protocol and port on its host.
 */
public class ServerEntry implements Serializable {
    public int id;
    public String region;
    public String host;
    public String protocol;
    public int port;
}
