/*
 * Holds one Ethernet address set (IP, netmask, gateway, two DNS servers) in public string fields
 * and moves it between those fields and two sources: the static values kept in Android system
 * settings, and the DHCP values published as system properties for the Ethernet interface.
 * setContext must be called before getInstance, which otherwise returns null. The constructor then
 * fetches the EthernetManager and loads the stored static values. enableStatic writes the mode
 * flag that set() checks, so callers switch to static mode before filling the fields and calling
 * set(). get, set and getDhcp lock on the instance, so a load cannot interleave with a save.
 */
package com.melrero.device.reader.manager.ethernet;

import android.content.Context;
import android.net.ethernet.EthernetManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.melrero.device.reader.utils.GxwlLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class EthSettings {
    /**
     * Keys of the system settings entries. The first holds 1 for static and 0 for automatic mode,
     * and the other five hold the static address text.
     */
    private static final String ETHERNET_USE_STATIC_IP = "ethernet_use_static_ip";
    private static final String ETHERNET_STATIC_IP = "ethernet_static_ip";
    private static final String ETHERNET_STATIC_GATEWAY = "ethernet_static_gateway";
    private static final String ETHERNET_STATIC_NETMASK = "ethernet_static_netmask";
    private static final String ETHERNET_STATIC_DNS1 = "ethernet_static_dns1";
    private static final String ETHERNET_STATIC_DNS2 = "ethernet_static_dns2";

    /**
     * Placeholder that getDhcp stores in any field whose DHCP property is missing or empty.
     */
    private static final String nullIpInfo = "0.0.0.0";


    /**
     * Shared by get, set and getDhcp: get and getDhcp overwrite all five, and set writes them out
     * as they stand. Callers may assign them directly before calling set.
     */
    public String mEthIpAddress = null;
    public String mEthMask = null;
    public String mEthGateway = null;
    public String mEthDns1 = null;
    public String mEthDns2 = null;

    private static EthSettings instance = null;
    private static Context context = null;

    /**
     * Double-checked lazy creation that also requires a context; before setContext supplies one,
     * this returns null and creates nothing.
     */
    public static EthSettings getInstance() {
        if (instance == null && context != null) {
            synchronized (EthSettings.class) {
                if(instance == null && context != null) {
                    instance = new EthSettings();
                }
            }
        }
        return instance;
    }

    public static void setContext(Context _context) {
        context = _context;
    }

    EthernetManager mEthManager;

    /**
     * The address fields are still null at this point, so the stored static values are always
     * loaded on construction.
     */
    public EthSettings() {
        if (context != null) {
            mEthManager = (EthernetManager) context.getSystemService("ethernet");
        }
        if (mEthIpAddress == null) {
            get();
        }
    }

    public void enable(boolean isEnable) {
        mEthManager.setEthernetEnabled(isEnable);
    }

    /**
     * Disables and then enables the interface through the manager. enable needs mEthManager, so a
     * context must have been set before the instance was built.
     */
    public void reStart() {
        enable(false);
        enable(true);
    }

    /**
     * Only the mode flag changes here. set() reads it back, so static mode must be enabled before
     * set() will save the address fields.
     */
    public void enableStatic(boolean isEnable) {
        try {
            if (isEnable) {  // 静态
                Settings.System.putInt(context.getContentResolver(), ETHERNET_USE_STATIC_IP, 1);
            } else { // 自动
                Settings.System.putInt(context.getContentResolver(), ETHERNET_USE_STATIC_IP, 0);
            }
        } catch (Exception e) {
            GxwlLog.e("Ethernet enable static error.");
        }
    }

    /**
     * A missing flag reads as 0, which means automatic mode.
     */
    public boolean getStatic() {
        return Settings.System.getInt(context.getContentResolver(), ETHERNET_USE_STATIC_IP, 0) == 1;
    }

    /**
     * Writes the five fields only when the stored flag is 1; in automatic mode this does nothing.
     */
    public void set() {
        synchronized (this) {
            try {
                boolean isStatic = Settings.System.getInt(context.getContentResolver(), ETHERNET_USE_STATIC_IP, 0) == 1;
                if (isStatic) {
                    Settings.System.putString(context.getContentResolver(), ETHERNET_STATIC_IP, mEthIpAddress);
                    Settings.System.putString(context.getContentResolver(), ETHERNET_STATIC_NETMASK, mEthMask);
                    Settings.System.putString(context.getContentResolver(), ETHERNET_STATIC_GATEWAY, mEthGateway);
                    Settings.System.putString(context.getContentResolver(), ETHERNET_STATIC_DNS1, mEthDns1);
                    Settings.System.putString(context.getContentResolver(), ETHERNET_STATIC_DNS2, mEthDns2);

                }
            } catch (Exception e) {
                GxwlLog.e("Ethernet configuration error.");
            }
        }
    }

    /**
     * Loads the stored static values whatever the current mode is. Entries that were never written
     * come back as null.
     */
    public void get() {
        synchronized (this) {
            try {

                mEthIpAddress = Settings.System.getString(context.getContentResolver(), ETHERNET_STATIC_IP);
                mEthMask = Settings.System.getString(context.getContentResolver(), ETHERNET_STATIC_NETMASK);
                mEthGateway = Settings.System.getString(context.getContentResolver(), ETHERNET_STATIC_GATEWAY);
                mEthDns1 = Settings.System.getString(context.getContentResolver(), ETHERNET_STATIC_DNS1);
                mEthDns2 = Settings.System.getString(context.getContentResolver(), ETHERNET_STATIC_DNS2);

            } catch (Exception e) {
                GxwlLog.e("Ethernet get error.");
            }
        }
    }

    public void getDhcp() {
        synchronized (this) {
            try {
                String szTemp = null;
                String ethName = mEthManager.getEthernetIfaceName();

                szTemp = SystemProperties.get("dhcp." + ethName + ".ipaddress");
                if (szTemp != null && !szTemp.equals("")) {
                    mEthIpAddress = szTemp;
                } else {
                    mEthIpAddress = nullIpInfo;
                }

                szTemp = SystemProperties.get("dhcp." + ethName + ".mask");
                if (szTemp != null && !szTemp.equals("")) {
                    mEthMask = szTemp;
                } else {
                    mEthMask = nullIpInfo;
                }

                szTemp = SystemProperties.get("dhcp." + ethName + ".gateway");
                if (szTemp != null && !szTemp.equals("")) {
                    mEthGateway = szTemp;
                } else {
                    mEthGateway = nullIpInfo;
                }

                szTemp = SystemProperties.get("dhcp." + ethName + ".dns1");
                if (szTemp != null && !szTemp.equals("")) {
                    mEthDns1 = szTemp;
                } else {
                    mEthDns1 = nullIpInfo;
                }

                szTemp = SystemProperties.get("dhcp." + ethName + ".dns2");
                if (szTemp != null && !szTemp.equals("")) {
                    mEthDns2 = szTemp;
                } else {
                    mEthDns2 = nullIpInfo;
                }
            } catch (Exception e) {
                GxwlLog.e("Ethernet get error.");
            }
        }
    }

    /**
     * Returns the first line of the eth0 address file. Any read failure yields the empty string,
     * and an empty file yields null from readLine.
     */
    public String getEthMac()  {
        String mac = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new FileReader("sys/class/net/eth0/address"));
            mac = reader.readLine();
        } catch (Exception ex) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {

                }
            }
        }
        return mac;
    }

    public static boolean IPCheck(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        // 定义正则表达式
        String regex = "^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$";
        // 判断ip地址是否与正则表达式匹配
        if (text.matches(regex)) {
            // 返回判断信息
            return true;
        } else {
            // 返回判断信息
            return false;
        }
    }
}
