/*
 * Holds one scanned Wi-Fi access point as plain getters and setters with no logic of its own, so
 * the fields can be serialized for the host. The saved-network id and status are not part of the
 * scan data; a caller fills them in after matching the SSID against saved networks.
 */
package com.melrero.device.reader.entity;

/**
 * One Wi-Fi scan result as reported to the host (serialized to JSON), with the id and status of
 * the saved network of the same SSID when there is one.
 */
public class WifiHotspotInfo {
    private String BSSID;
    private String SSID;
    private String capabilities;
    private int frequency;
    private int level;
    private int networkId = -1; // no saved network
    /**
     * No default is given, so status reads 0 until a caller assigns one.
     */
    private int status;

    public String getBSSID() {
        return BSSID;
    }

    public void setBSSID(String BSSID) {
        this.BSSID = BSSID;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
