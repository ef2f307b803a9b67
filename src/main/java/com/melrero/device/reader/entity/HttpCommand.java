/*
 * Plain data holder for one device message: a device serial, a heartbeat time and an up time, all
 * kept as strings and set through setters with no checks, so any of them may be null.
 */
package com.melrero.device.reader.entity;

public class HttpCommand {
    private String deviceSerial;
    private String heartbeatTime;
    private String upTime;

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getHeartbeatTime() {
        return heartbeatTime;
    }

    public void setHeartbeatTime(String heartbeatTime) {
        this.heartbeatTime = heartbeatTime;
    }

    public String getUpTime() {
        return upTime;
    }
    public void setUpTime(String upTime) {
        this.upTime = upTime;
    }
}
