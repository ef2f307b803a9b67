/*
 * Reads the Ethernet settings by reusing the set-message encoding. The request carries no data.
 * The reply is built with the parent's pack and parsed with its unpack, over the same fields.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读取以太网参数 (0x05). 请求无数据.
 * 回复: 与 MsgAppSetEthernetIP 的数据相同 (autoIp(8), 0x01 IP, 0x02 掩码, 0x03 网关, 0x04 DNS1, 0x05 DNS2).
 */
public class MsgAppGetEthernetIP extends MsgAppSetEthernetIP {

    public MsgAppGetEthernetIP() {
        msgType.msgId = 0x05;
    }

    @Override
    public void pack() {
        cData = null;
        dataLen = 0;
    }

    @Override
    public void ackPack() {
        super.pack();
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length > 0) {
            unpack(cData);
            setRtCode((byte) 0);
        }
    }
}
