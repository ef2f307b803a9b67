/*
 * Stand-in for the board vendor's android.net.ethernet.EthernetManager (a system API of the
 * reader's ROM, not in the Android SDK), the "ethernet" system service EthSettings asks for.
 * Only what EthSettings calls: the Ethernet interface's name and switching it on or off
 * (ip link set IFACE up|down; needs root, as on the board).
 */
package android.net.ethernet;

import java.io.File;
import java.io.IOException;

public class EthernetManager {

    /** The first eth* interface the kernel lists, or eth0 when there is none. */
    public String getEthernetIfaceName() {
        String[] names = new File("/sys/class/net").list();
        if (names != null) {
            java.util.Arrays.sort(names);
            for (String name : names) {
                if (name.startsWith("eth")) {
                    return name;
                }
            }
        }
        return "eth0";
    }

    public void setEthernetEnabled(boolean enable) {
        try {
            new ProcessBuilder("ip", "link", "set", getEthernetIfaceName(), enable ? "up" : "down")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (IOException e) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
