/*
 * Builds and parses the reader-information reply. A length-prefixed serial number and a 32-bit
 * power-on time come first, then optional tagged ASCII strings. putString and getString share one
 * layout, a 16-bit length followed by ASCII bytes, and putString also writes the one-byte ID for
 * tagged fields. The request itself carries no data.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.nio.charset.StandardCharsets;

/**
 * 获取读写器信息 (0x00). 请求无数据; 基带板回复序列号与上电时间, 应用再补上自己的版本信息回复上位机.
 * 回复: 序列号长度(16)+序列号(ASCII), 上电时间(32, 秒),
 * 可选参数 pid(8)+长度(16)+ASCII: 0x01 应用版本, 0x02 系统版本, 0x03 应用编译日期.
 */
public class MsgAppGetReaderInfo extends Message {

    private String imei; // 读写器序列号
    private Long powerOnTime; // 上电时间, 秒
    private String appVersions;
    private String systemVersions;
    private String appBuildDate;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public Long getPowerOnTime() {
        return powerOnTime;
    }

    public void setPowerOnTime(Long powerOnTime) {
        this.powerOnTime = powerOnTime;
    }

    public String getAppVersions() {
        return appVersions;
    }

    public void setAppVersions(String appVersions) {
        this.appVersions = appVersions;
    }

    public String getSystemVersions() {
        return systemVersions;
    }

    public void setSystemVersions(String systemVersions) {
        this.systemVersions = systemVersions;
    }

    public String getAppBuildDate() {
        return appBuildDate;
    }

    public void setAppBuildDate(String appBuildDate) {
        this.appBuildDate = appBuildDate;
    }

    public MsgAppGetReaderInfo() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x00;
    }

    @Override
    public void pack() {
    }

    @Override
    public void ackPack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        // The serial number is always written, as an empty string when null, and without an ID
        // because its place is fixed.
        putString(bb, 0, imei == null ? "" : imei);
        // A null power-on time is sent as 0 seconds.
        bb.putLong(powerOnTime == null ? 0 : powerOnTime, 32);
        // Null optional strings are left out entirely, so the parser only sets the fields it
        // finds.
        putString(bb, 0x01, appVersions);
        putString(bb, 0x02, systemVersions);
        putString(bb, 0x03, appBuildDate);
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length > 0) {
            try {
                BitBuffer bb = BitBuffer.wrap(cData);
                imei = getString(bb);
                powerOnTime = bb.getLongUnsigned(32);
                // Each tagged field is read as an ID byte plus a length-prefixed string until the
                // payload is used up; an unknown ID consumes only its own byte.
                while (bb.position() / 8 < cData.length) {
                    switch (bb.getIntUnsigned(8)) {
                        case 0x01: appVersions = getString(bb); break;
                        case 0x02: systemVersions = getString(bb); break;
                        case 0x03: appBuildDate = getString(bb); break;
                        default: break;
                    }
                }
            } catch (Exception ex) {
            }
            // Success is set even when parsing stops on an exception, keeping whatever was read
            // before it.
            setRtCode((byte) 0);
        }
    }

    /**
     * 写入 [pid(8)] 长度(16) ASCII; pid 为 0 时不写参数ID, 可选参数为 null 时不写
     */
    private static void putString(BitBuffer bb, int pid, String s) {
        if (s == null) {
            return;
        }
        if (pid > 0) {
            bb.putInt(pid, 8);
        }
        // US_ASCII encoding replaces unmappable characters. The 16-bit length counts bytes, so
        // "1.0.2" gives a length of 5.
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        bb.putInt(b.length, 16);
        bb.put(b);
    }

    private static String getString(BitBuffer bb) {
        return new String(bb.get(new byte[bb.getIntUnsigned(16)]), StandardCharsets.US_ASCII);
    }
}
