/*
 * Reads the IP settings of one Wi-Fi network. The request is the 32-bit network ID, and the reply
 * reuses the parent's field layout.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 读取 Wi-Fi IP (0x36). 请求: 网络ID(32).
 * 回复: 与 MsgAppSetWifiIp 的数据相同 (网络ID(32), autoIp(8), 0x01 IP, 0x02 掩码, 0x03 网关, 0x04 DNS1, 0x05 DNS2);
 * 失败时只有结果码(8).
 */
public class MsgAppGetWifiIp extends MsgAppSetWifiIp {

    public MsgAppGetWifiIp() {
        msgType.msgId = 0x36;
    }

    public MsgAppGetWifiIp(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                setNetworkId(BitBuffer.wrap(data).getIntUnsigned(32));
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putInt(getNetworkId(), 32);
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackPack() {
        // A failure reply goes through the parent's ackPack. A success reply is the parent's pack
        // of the current fields.
        if (getRtCode() != 0) {
            super.ackPack();
        } else {
            super.pack();
        }
    }

    @Override
    public void ackUnpack() {
        // Null, empty or one-byte replies are handed to the parent's ackUnpack. Longer ones are
        // parsed as settings and count as success.
        if (cData == null || cData.length <= 1) {
            super.ackUnpack();
            return;
        }
        unpack(cData);
        setRtCode((byte) 0);
    }
}
