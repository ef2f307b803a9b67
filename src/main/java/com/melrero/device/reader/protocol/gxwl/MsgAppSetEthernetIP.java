/*
 * Sets the Ethernet addressing with a one-byte autoIp flag followed by optional tagged IPv4
 * addresses, and is answered by a one-byte result code. pack and unpack are inverses over the same
 * layout, and the read-settings message reuses them. putIp and getIp are package-level helpers
 * that turn dotted strings into four bytes and back.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 设置以太网参数 (0x04).
 * 数据: autoIp(8, 0-DHCP 1-静态), 可选参数 pid(8)+IPv4(4字节): 0x01 IP, 0x02 掩码, 0x03 网关, 0x04 DNS1, 0x05 DNS2.
 * 回复: 结果码(8).
 */
public class MsgAppSetEthernetIP extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Parameter error."};

    private int autoIp;
    private String ip;
    private String mask;
    private String gateway;
    private String dns1;
    private String dns2;

    public int getAutoIp() {
        return autoIp;
    }

    public void setAutoIp(int autoIp) {
        this.autoIp = autoIp;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getDns1() {
        return dns1;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }

    public MsgAppSetEthernetIP() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x04;
    }

    public MsgAppSetEthernetIP(byte[] data) {
        this();
        // Parses the request data straight into the fields, so a received request can be read
        // through the getters.
        unpack(data);
    }

    /**
     * 解析数据 (请求的数据, 也是读取消息的回复)
     */
    void unpack(byte[] data) {
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                autoIp = bb.getIntUnsigned(8);
                // Stops once the bit position reaches the payload's byte length. Any read error
                // ends parsing and keeps the fields already set.
                while (bb.position() / 8 < data.length) {
                    switch (bb.getIntUnsigned(8)) {
                        case 0x01: ip = getIp(bb); break;
                        case 0x02: mask = getIp(bb); break;
                        case 0x03: gateway = getIp(bb); break;
                        case 0x04: dns1 = getIp(bb); break;
                        case 0x05: dns2 = getIp(bb); break;
                        // An unknown ID is skipped alone, so the bytes after it are read as
                        // further IDs.
                        default: break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        try {
            BitBuffer bb = BitBuffer.allocateDynamic();
            bb.putInt(autoIp, 8);
            putIp(bb, 0x01, ip);
            putIp(bb, 0x02, mask);
            putIp(bb, 0x03, gateway);
            putIp(bb, 0x04, dns1);
            putIp(bb, 0x05, dns2);
            // If an address is malformed, parseInt throws and cData and dataLen keep their
            // previous values.
            cData = bb.asByteArray();
            dataLen = cData.length;
        } catch (Exception ex) {
        }
    }

    @Override
    public void ackPack() {
        cData = new byte[]{getRtCode()};
        dataLen = 1;
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < ERROR_MSG.length) setRtMsg(ERROR_MSG[cData[0]]);
        }
    }

    /**
     * 写入 IPv4 地址 (4字节, 高位在前); pid 大于 0 时先写参数ID, 空地址整项不写
     */
    static void putIp(BitBuffer bb, int pid, String ip) {
        // A null or empty address drops the whole item, ID included, so unset fields are simply
        // absent from the payload.
        if (ip == null || ip.isEmpty()) {
            return;
        }
        if (pid > 0) {
            bb.putInt(pid, 8);
        }
        for (String s : ip.split("\\.")) {
            bb.putInt(Integer.parseInt(s.trim()), 8);
        }
    }

    /**
     * 读取 4 字节 IPv4 地址
     */
    static String getIp(BitBuffer bb) {
        return bb.getIntUnsigned(8) + "." + bb.getIntUnsigned(8) + "." + bb.getIntUnsigned(8) + "." + bb.getIntUnsigned(8);
    }
}
