/*
 * Runs under Robolectric to check that a static IPv4 setup saved through WifiOperator for an
 * existing network can be read back. The values checked are the address, the prefix length, the
 * default gateway and the DNS servers. The network is first added with WPA2 so that it has a saved
 * SSID and network id. The static form is then applied to that same SSID, and the config is
 * fetched again by network id.
 */
package com.melrero.device.reader.manager.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.StaticIpConfiguration;
import android.net.wifi.WifiConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiOperatorTest {

    @Test
    public void staticIpSetReadsBack() throws Exception {
        WifiOperator.setContext(RuntimeEnvironment.getApplication());
        WifiOperator wifi = WifiOperator.getInstance();
        wifi.addNetWorkAndConnect("lab", "secret123", WifiOperator.WifiCipherType.WPA2);
        WifiConfiguration saved = wifi.getConfigurationBySsid("lab");
        assertNotNull(saved);

        // as GxConnect's "set Wi-Fi IP": the saved network's SSID, a static address
        wifi.addNetWorkAndConnect(saved.SSID, "secret123", WifiOperator.WifiCipherType.WPA2,
                InetAddress.getByName("192.168.5.20"), 24, InetAddress.getByName("192.168.5.1"),
                new InetAddress[]{InetAddress.getByName("8.8.8.8"), InetAddress.getByName("1.1.1.1")});

        // read back as GxConnect's "get Wi-Fi IP" does
        WifiConfiguration config = wifi.getWifiConfigurationByNetworkId(saved.networkId);
        assertNotNull(config);
        // The saved static config is copied and turned into LinkProperties. The null argument
        // means no interface name is set.
        LinkProperties lp = new StaticIpConfiguration(config.getStaticIpConfiguration()).toLinkProperties(null);
        // Only the first link address is checked. An empty set would throw NoSuchElementException
        // here instead of failing an assertion.
        LinkAddress address = lp.getLinkAddresses().iterator().next();
        assertEquals("192.168.5.20", address.getAddress().getHostAddress());
        assertEquals(24, address.getNetworkPrefixLength());
        String gateway = null;
        // The gateway is taken only from the default route; any other route's gateway is ignored.
        for (RouteInfo route : lp.getRoutes()) {
            if (route.isDefaultRoute()) {
                gateway = route.getGateway().getHostAddress();
                break;
            }
        }
        assertEquals("192.168.5.1", gateway);
        List<InetAddress> dns = lp.getDnsServers();
        assertEquals("8.8.8.8", dns.get(0).getHostAddress());
        assertEquals("1.1.1.1", dns.get(1).getHostAddress());
    }
}
