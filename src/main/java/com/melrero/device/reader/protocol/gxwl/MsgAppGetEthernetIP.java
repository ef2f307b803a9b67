package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 读取以太网参数 (0x05). 请求无数据.
 * 回复: autoIp(8, 0-DHCP 1-静态), 可选参数 pid(8)+IPv4(4字节): 0x01 IP, 0x02 掩码, 0x03 网关, 0x04 DNS1, 0x05 DNS2.
 */
public class MsgAppGetEthernetIP extends Message {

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

    public MsgAppGetEthernetIP() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x05;
    }

    @Override
    public void pack() {
    }

    @Override
    public void ackPack() {
        try {
            BitBuffer bb = BitBuffer.allocateDynamic();
            bb.putInt(autoIp, 8);
            MsgAppSetEthernetIP.putIp(bb, 0x01, ip);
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
    public void ackUnpack() {
        if (cData != null && cData.length > 0) {
            try {
                BitBuffer bb = BitBuffer.wrap(cData);
                autoIp = bb.getIntUnsigned(8);
                while (bb.position() / 8 < cData.length) {
                    switch (bb.getIntUnsigned(8)) {
                        case 0x01: ip = MsgAppSetEthernetIP.getIp(bb); break;
                        case 0x02: mask = MsgAppSetEthernetIP.getIp(bb); break;
                        case 0x03: gateway = MsgAppSetEthernetIP.getIp(bb); break;
                        case 0x04: dns1 = MsgAppSetEthernetIP.getIp(bb); break;
                        case 0x05: dns2 = MsgAppSetEthernetIP.getIp(bb); break;
                        default: break;
                    }
                }
            } catch (Exception ex) {
            }
            setRtCode((byte) 0);
        }
    }
}
