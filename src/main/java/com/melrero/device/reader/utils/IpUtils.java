/*
 * Converts between dotted IPv4 text and the int form; each method is the inverse of the other.
 */
package com.melrero.device.reader.utils;

/**
 * Android（WifiInfo/DhcpInfo）的 int 地址为小端：最低字节是第一段。
 */
public class IpUtils {
    public static String intToIP(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }

    public static int ipToInt(String ip) {
        String[] p = ip.trim().split("\\.");
        int v = 0;
        // Builds from the last octet down, so the first octet lands in the low byte; each part is
        // masked to 8 bits.
        for (int i = 3; i >= 0; i--) v = (v << 8) | (Integer.parseInt(p[i]) & 0xFF);
        return v;
    }
}
