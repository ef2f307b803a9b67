/*
 * Wraps the platform WifiManager for the reader: switching Wi-Fi on and off with a bounded wait,
 * scanning, and reading connection and DHCP info. It also saves a network with DHCP or a static IP
 * and connects to it, and waits for reassociation before TCP reconnects. Saved networks are
 * matched by their quoted SSID, so quote() links lookups to new configurations, and connect()
 * updates an existing entry instead of adding a second one. setContext must be called before
 * getInstance returns anything but null.
 */
package com.melrero.device.reader.manager.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.StaticIpConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Wi-Fi 操作（开关、扫描、连接热点、IP 设置）
 */
public class WifiOperator {
    private static WifiOperator instance = null;
    private static Context context = null;

    private final WifiManager mWifiManager;

    public enum WifiCipherType {
        NONE, WEP, WPA2
    }

    public static WifiOperator getInstance() {
        // While no context is set this returns null without creating anything; the second check
        // under the class lock keeps two threads from both building an instance.
        if (instance == null && context != null) {
            synchronized (WifiOperator.class) {
                if (instance == null && context != null) {
                    instance = new WifiOperator();
                }
            }
        }
        return instance;
    }

    public static void setContext(Context _context) {
        context = _context;
    }

    private WifiOperator() {
        // The manager is fetched once here, so later setContext calls do not replace it.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void openWifi() {
        setWifiEnabled(true);
    }

    public void closeWifi() {
        setWifiEnabled(false);
    }

    // 切换是异步的：等待最多 5 秒让状态生效，调用方随后读取 isWifiOpened()
    private void setWifiEnabled(boolean enabled) {
        // Skips the request when Wi-Fi is already in the wanted state. It waits only if the
        // platform accepted the request; otherwise it returns at once.
        if (mWifiManager.isWifiEnabled() != enabled && mWifiManager.setWifiEnabled(enabled)) {
            for (int i = 0; i < 50 && mWifiManager.isWifiEnabled() != enabled; i++) {
                SystemClock.sleep(100);
            }
        }
    }

    public boolean isWifiOpened() {
        return mWifiManager.isWifiEnabled();
    }

    public void startScan() {
        mWifiManager.startScan();
    }

    public List<ScanResult> getWifiScanResult() {
        return mWifiManager.getScanResults();
    }

    public WifiInfo getWifiConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }

    public DhcpInfo getWifiDhcpInfo() {
        return mWifiManager.getDhcpInfo();
    }

    public void disconnect() {
        mWifiManager.disconnect();
    }

    public void reconnect() {
        mWifiManager.reconnect();
    }

    public WifiConfiguration getWifiConfigurationByNetworkId(int networkId) {
        // Linear search over the saved networks; returns null when no entry has that id.
        for (WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
            if (config.networkId == networkId) {
                return config;
            }
        }
        return null;
    }

    /**
     * 已保存的同名网络（调用方传入的是扫描结果的 SSID）
     */
    public WifiConfiguration getConfigurationBySsid(String ssid) {
        // Saved configurations store the SSID in quotes, so the plain scan SSID abc is compared as
        // "abc"; a value that already starts with a quote is used as is.
        String quoted = quote(ssid);
        for (WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
            if (quoted.equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /**
     * 保存热点（DHCP）并连接；同名网络已保存时更新它，networkId 不变
     */
    public void addNetWorkAndConnect(String ssid, String password, WifiCipherType type) {
        connect(createConfig(ssid, password, type));
    }

    /**
     * 保存热点（静态 IP）并连接
     */
    public void addNetWorkAndConnect(String ssid, String password, WifiCipherType type, InetAddress ip,
                                     int prefixLength, InetAddress gateway, InetAddress[] dns) {
        WifiConfiguration config = createConfig(ssid, password, type);
        StaticIpConfiguration staticIp = new StaticIpConfiguration.Builder()
                .setIpAddress(new LinkAddress(ip, prefixLength))
                .setGateway(gateway)
                .setDnsServers(Arrays.asList(dns))
                .build();
        config.setIpConfiguration(new IpConfiguration.Builder().setStaticIpConfiguration(staticIp).build());
        connect(config);
    }

    private void connect(WifiConfiguration config) {
        // config.SSID is already quoted, and quote() leaves it unchanged, so the lookup compares
        // exact stored SSIDs.
        WifiConfiguration saved = getConfigurationBySsid(config.SSID);
        int networkId;
        if (saved != null) {
            // Reusing the saved id makes updateNetwork overwrite that entry, so connecting again
            // to the same SSID does not add a second entry.
            config.networkId = saved.networkId;
            networkId = mWifiManager.updateNetwork(config);
        } else {
            networkId = mWifiManager.addNetwork(config);
        }
        // Enables the resulting id with attemptConnect set, saves the configuration list and then
        // asks to reconnect, so the new settings are used for the next association.
        mWifiManager.enableNetwork(networkId, true);
        mWifiManager.saveConfiguration();
        mWifiManager.reconnect();
    }

    private static WifiConfiguration createConfig(String ssid, String password, WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quote(ssid);
        switch (type) {
            // WEP: the password becomes the quoted key in slot 0, which is also the transmit key,
            // with no key management and both open and shared authentication allowed.
            case WEP:
                config.wepKeys[0] = quote(password);
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                break;
            case WPA2:
                // WPA2 uses the quoted password as a pre-shared key with WPA_PSK key management.
                config.preSharedKey = quote(password);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            default:
                // NONE, the only remaining value, builds an open network, and the password is
                // ignored.
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        return config;
    }

    // WifiConfiguration 中的 SSID 和密码带双引号；已带引号的（取自已保存网络的 SSID）原样返回
    private static String quote(String s) {
        return s.startsWith("\"") ? s : "\"" + s + "\"";
    }

    /**
     * 漫游检测：TCP 客户端每次连接前调用，index 为本轮已失败的次数。
     * 掉线后的首次（index 为 0）断开并重新关联，让 Wi-Fi 重新选择热点；随后等待连上热点，最多 10 秒。
     * Wi-Fi 未打开时抛出异常，调用方等待后再连。
     */
    public void restart(long index) throws InterruptedException {
        if (!isWifiOpened()) {
            throw new IllegalStateException("wifi is closed.");
        }
        if (index == 0) {
            mWifiManager.disconnect();
            mWifiManager.reconnect();
        }
        // Polls every 100 ms until the supplicant reports COMPLETED. After the limit it returns
        // normally, so callers cannot tell a timeout from success.
        for (int i = 0; i < 100 && mWifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED; i++) {
            Thread.sleep(100);
        }
    }
}
