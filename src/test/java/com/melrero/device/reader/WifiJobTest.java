/*
 * Tests the Wi-Fi commands over TCP against Robolectric's WifiManager shadow. The shadow is
 * reached through the private mWifiManager field of the WifiOperator singleton, so the test and
 * the app act on the same state. The search-and-connect test seeds two scan results, pages through
 * them by index and connects to one. It then checks the IP reported first from DHCP info and then
 * from a fixed setting. The off test checks that every Wi-Fi command answers 1 while Wi-Fi is off.
 * The roaming test holds the supplicant state at associating and shows the reader's client connect
 * waits until it is completed.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.entity.WifiHotspotInfo;
import com.melrero.device.reader.manager.wifi.WifiOperator;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWifiConnectStatus;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWifiHotspotSearch;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWifiIp;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWifiOnOff;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetTcpMode;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWifiHotspot;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWifiHotspotSearch;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWifiIp;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWifiOnOff;
import com.melrero.device.reader.protocol.gxwl.MsgAppWifiRoamingDetection;
import com.melrero.device.reader.utils.IpUtils;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Job 7: Wi-Fi on/off, hotspot search and connect, IP set/get, and roaming detection. The radio's
 * world (hotspots in range, what DHCP gave, the association state) is Robolectric's Wi-Fi shadow.
 */
public class WifiJobTest extends JobTestBase {

    /**
     * The WifiManager the app's WifiOperator drives.
     */
    private static WifiManager wifi() throws Exception {
        // Reflection reads the instance the singleton holds, so shadow changes made here are seen
        // by the app's own calls.
        Field f = WifiOperator.class.getDeclaredField("mWifiManager");
        f.setAccessible(true);
        return (WifiManager) f.get(WifiOperator.getInstance());
    }

    private static ScanResult hotspot(String ssid, String bssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        // Every result shares the same capability string and frequency; only the name, BSSID and
        // signal level differ.
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.frequency = 2437;
        r.level = level;
        return r;
    }

    private static WifiHotspotInfo search(Host host, long index) throws Exception {
        MsgAppGetWifiHotspotSearch get = new MsgAppGetWifiHotspotSearch();
        get.setPacketIndex(index);
        host.call(get);
        assertEquals(0, get.getRtCode());
        // A null packet gives null without parsing; otherwise Jackson reads the packet as JSON
        // into a WifiHotspotInfo.
        return get.getPacket() == null ? null : new ObjectMapper().readValue(get.getPacket(), WifiHotspotInfo.class);
    }

    private static MsgAppGetWifiIp getIp(Host host, int networkId) throws Exception {
        MsgAppGetWifiIp get = new MsgAppGetWifiIp();
        get.setNetworkId(networkId);
        // call fills get with the reply, which is returned whole for the caller's field checks.
        host.call(get);
        assertEquals(0, get.getRtCode());
        return get;
    }

    @Test
    public void wifiSearchConnectAndIp() throws Exception {
        // Two scan results; the search pages are checked in this list's order, index 0 first and
        // index 1 second.
        shadowOf(wifi()).setScanResults(Arrays.asList(hotspot("lab", "02:00:00:00:00:01", -40),
                hotspot("office", "02:00:00:00:00:02", -70)));
        try (Host host = Host.tcpAgain(10000)) {
            MsgAppSetWifiOnOff on = new MsgAppSetWifiOnOff();
            on.setWifiSwitch(1);
            assertEquals(0, host.call(on).getRtCode());
            assertEquals(1, host.call(new MsgAppGetWifiOnOff()).getWifiSwitch());

            assertEquals(0, host.call(new MsgAppSetWifiHotspotSearch()).getRtCode());
            WifiHotspotInfo first = search(host, 0);
            assertEquals("lab", first.getSSID());
            assertEquals("02:00:00:00:00:01", first.getBSSID());
            // Before the connect the entry has network id -1, Android's value for no configured
            // network; after the connect the same entry reports the connection's id.
            assertEquals(-1, first.getNetworkId());
            assertEquals("office", search(host, 1).getSSID());
            MsgAppGetWifiHotspotSearch end = new MsgAppGetWifiHotspotSearch();
            end.setPacketIndex(2);
            // Index 2 is past both results, so the reply sets packet index 0xFFFFFFFF instead of
            // carrying a hotspot.
            assertEquals(0xFFFFFFFFL, host.call(end).getPacketIndex());

            MsgAppSetWifiHotspot connect = new MsgAppSetWifiHotspot();
            connect.setEssid("lab");
            connect.setPassword("secret123");
            connect.setCertificationType(0);
            assertEquals(0, host.call(connect).getRtCode());
            // The SSID from connection info may come wrapped in quotes, so they are stripped
            // before the comparison.
            assertEquals("lab", wifi().getConnectionInfo().getSSID().replace("\"", ""));
            int networkId = search(host, 0).getNetworkId();
            assertEquals(wifi().getConnectionInfo().getNetworkId(), networkId);

            // the hotspot's DHCP server gave an address
            DhcpInfo dhcp = new DhcpInfo();
            // IpUtils.ipToInt packs the dotted addresses into DhcpInfo's int fields, and getIp
            // must turn them back into the same text.
            dhcp.ipAddress = IpUtils.ipToInt("192.168.5.77");
            dhcp.netmask = IpUtils.ipToInt("255.255.255.0");
            dhcp.gateway = IpUtils.ipToInt("192.168.5.1");
            dhcp.leaseDuration = 3600;
            shadowOf(wifi()).setDhcpInfo(dhcp);
            MsgAppGetWifiIp auto = getIp(host, networkId);
            // Auto IP reads 0 together with the DHCP values; after the set below, it reads 1
            // together with the fixed values.
            assertEquals(0, auto.getAutoIp());
            assertEquals("192.168.5.77", auto.getiP());
            assertEquals("192.168.5.1", auto.getGateway());

            MsgAppSetWifiIp set = new MsgAppSetWifiIp();
            set.setNetworkId(networkId);
            set.setAutoIp(1);
            set.setiP("192.168.5.20");
            set.setMask("255.255.255.0");
            set.setGateway("192.168.5.1");
            set.setDns1("8.8.8.8");
            set.setDns2("1.1.1.1");
            // Every field set here, both DNS servers included, must read back unchanged.
            assertEquals(0, host.call(set).getRtCode());
            MsgAppGetWifiIp fixed = getIp(host, networkId);
            assertEquals(1, fixed.getAutoIp());
            assertEquals("192.168.5.20", fixed.getiP());
            assertEquals("255.255.255.0", fixed.getMask());
            assertEquals("192.168.5.1", fixed.getGateway());
            assertEquals("8.8.8.8", fixed.getDns1());
            assertEquals("1.1.1.1", fixed.getDns2());
        }
    }

    @Test
    public void wifiOffAnswersDisabled() throws Exception {
        try (Host host = Host.tcpAgain(10000)) {
            MsgAppSetWifiOnOff off = new MsgAppSetWifiOnOff();
            off.setWifiSwitch(0);
            // Wi-Fi is switched off in its own call and read back before any other command is
            // tried.
            assertEquals(0, host.call(off).getRtCode());
            assertEquals(0, host.call(new MsgAppGetWifiOnOff()).getWifiSwitch());
            MsgAppSetWifiHotspot connect = new MsgAppSetWifiHotspot();
            connect.setEssid("lab");
            MsgAppSetWifiIp setIp = new MsgAppSetWifiIp();
            setIp.setNetworkId(0);
            MsgAppGetWifiIp getIp = new MsgAppGetWifiIp();
            getIp.setNetworkId(0);
            // Each command, with only the few fields the others need set, must answer 1 while
            // Wi-Fi is off; the message id in the failure text names the command that did not.
            for (Message m : new Message[]{new MsgAppSetWifiHotspotSearch(), new MsgAppGetWifiHotspotSearch(),
                    connect, new MsgAppGetWifiConnectStatus(), setIp, getIp}) {
                assertEquals("id " + m.msgType.msgId, 1, host.call(m).getRtCode());
            }
        }
    }

    /**
     * Roaming detection on, the reader as TCP client: before each connect it makes Wi-Fi re-associate
     * and waits for the association to complete (without detection the first try comes after
     * TcpClientInterval, 10 s).
     */
    @Test
    public void roamingDetectionWaitsForWifiBeforeConnecting() throws Exception {
        // Connection info is held at ASSOCIATING before the reader is set up, so any connect
        // attempt happens while Wi-Fi is not associated.
        shadowOf(wifi().getConnectionInfo()).setSupplicantState(SupplicantState.ASSOCIATING);
        try (Host host = Host.tcpAgain(10000)) {
            MsgAppSetWifiOnOff on = new MsgAppSetWifiOnOff();
            on.setWifiSwitch(1);
            assertEquals(0, host.call(on).getRtCode());
            MsgAppWifiRoamingDetection set = new MsgAppWifiRoamingDetection();
            set.setRwType(1);
            set.setOnOff(1);
            assertEquals(0, host.call(set).getRtCode());
        }
        // Port 0 gives a free local port, which is then set as the reader's client target.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            try (Host host = Host.tcpAgain(10000)) {
                MsgAppWifiRoamingDetection get = new MsgAppWifiRoamingDetection();
                // A new session must report detection as on, so the setting outlasts the session
                // that made it.
                assertEquals(1, host.call(get).getOnOff());
                MsgAppSetTcpMode client = new MsgAppSetTcpMode();
                client.setTcpMode(1);
                client.setClientIp("127.0.0.1");
                client.setClientPort(server.getLocalPort());
                assertEquals(0, host.call(client).getRtCode());
            }
            // For 2 s no connection may arrive: the timeout is the expected outcome, while an
            // accepted socket fails the test.
            server.setSoTimeout(2000);
            try {
                server.accept().close();
                fail("connected before Wi-Fi was associated");
            } catch (SocketTimeoutException expected) {
            }
            // Completing the association releases the wait, and the reader must then connect
            // within 3 s.
            shadowOf(wifi().getConnectionInfo()).setSupplicantState(SupplicantState.COMPLETED);
            server.setSoTimeout(3000);
            Socket s = server.accept();
            try (Host reader = new Host(s.getInputStream(), s.getOutputStream(), s)) {
                // The first frame read on the reader's connection must be the 0001/0x11 greeting.
                assertEquals(0x11, reader.read("0001", 0x11, 3000).get(0).msgType.msgId);
                MsgAppSetTcpMode back = new MsgAppSetTcpMode();
                // Mode 0 is sent over the reader's own connection, which leaves the reader out of
                // client mode when the test ends.
                back.setTcpMode(0);
                assertEquals(0, reader.call(back).getRtCode());
            }
        }
    }
}
