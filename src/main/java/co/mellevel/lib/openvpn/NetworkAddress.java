/*
 * Parses a dotted IPv4 address and netmask into a masked network number and a prefix length, and
 * prints the network back in dotted form.
 */
package co.mellevel.lib.openvpn;

/**
 * An IPv4 route given as address and netmask, e.g. "10.8.0.5 255.255.255.0" is 10.8.0.0/24.
 */
public class NetworkAddress {
    private final long address;
    private final int prefixLength;

    public NetworkAddress(String ip, String mask) {
        long maskBits = toLong(mask);
        prefixLength = Long.bitCount(maskBits);
        address = toLong(ip) & maskBits;
    }

    private static long toLong(String ip) {
        long value = 0;
        for (String part : ip.trim().split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    public String getNetworkAddress() {
        return ((address >> 24) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >> 8) & 0xff) + "." + (address & 0xff);
    }

    public int getPrefixLength() {
        return prefixLength;
    }
}
