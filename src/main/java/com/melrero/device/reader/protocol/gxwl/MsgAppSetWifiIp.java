/*
 * Encodes and decodes the Wi-Fi address settings: a 32-bit network id and a DHCP/static byte,
 * followed by tagged IPv4 fields for address, mask, gateway and two DNS servers. The address
 * fields are strings passed through MsgAppSetEthernetIP's shared getIp and putIp helpers with tags
 * 0x01 to 0x05. unpack is shared by the decoding constructor and by read replies with the same
 * layout. The reply to a set is one result code.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 设置 Wi-Fi IP (0x35).
 * 数据: 网络ID(32), autoIp(8, 0-DHCP 1-静态), 可选参数 pid(8)+IPv4(4字节): 0x01 IP, 0x02 掩码, 0x03 网关, 0x04 DNS1, 0x05 DNS2.
 * 回复: 结果码(8).
 */
public class MsgAppSetWifiIp extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Wifi disabled or network not found."};

    private int networkId = Integer.MAX_VALUE; // Integer.MAX_VALUE 为未设置
    private int autoIp;
    private String iP;
    private String mask;
    private String gateway;
    private String dns1;
    private String dns2;

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public int getAutoIp() {
        return autoIp;
    }

    public void setAutoIp(int autoIp) {
        this.autoIp = autoIp;
    }

    public String getiP() {
        return iP;
    }

    public void setiP(String iP) {
        this.iP = iP;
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

    public MsgAppSetWifiIp() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x35;
    }

    public MsgAppSetWifiIp(byte[] data) {
        this();
        unpack(data);
    }

    /**
     * 解析数据 (请求的数据, 也是读取消息的回复)
     */
    void unpack(byte[] data) {
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                // The two fixed fields come first; only after them does the tag loop begin.
                networkId = bb.getIntUnsigned(32);
                autoIp = bb.getIntUnsigned(8);
                // Each tag selects which string receives the next IPv4 value; e.g. 0x03 followed
                // by four address bytes fills gateway. An unknown tag reads no value, and the loop
                // treats the next byte as a tag.
                while (bb.position() / 8 < data.length) {
                    switch (bb.getIntUnsigned(8)) {
                        case 0x01: iP = MsgAppSetEthernetIP.getIp(bb); break;
                        case 0x02: mask = MsgAppSetEthernetIP.getIp(bb); break;
                        case 0x03: gateway = MsgAppSetEthernetIP.getIp(bb); break;
                        case 0x04: dns1 = MsgAppSetEthernetIP.getIp(bb); break;
                        case 0x05: dns2 = MsgAppSetEthernetIP.getIp(bb); break;
                        default: break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        // An exception from any putIp call is swallowed and leaves cData and dataLen as they were
        // before.
        try {
            BitBuffer bb = BitBuffer.allocateDynamic();
            // networkId is always written, including the Integer.MAX_VALUE marker when it was
            // never set.
            bb.putInt(networkId, 32);
            bb.putInt(autoIp, 8);
            // Fields go out in tag order 0x01 to 0x05, matching the cases in unpack.
            MsgAppSetEthernetIP.putIp(bb, 0x01, iP);
            MsgAppSetEthernetIP.putIp(bb, 0x02, mask);
            MsgAppSetEthernetIP.putIp(bb, 0x03, gateway);
            MsgAppSetEthernetIP.putIp(bb, 0x04, dns1);
            MsgAppSetEthernetIP.putIp(bb, 0x05, dns2);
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
}
