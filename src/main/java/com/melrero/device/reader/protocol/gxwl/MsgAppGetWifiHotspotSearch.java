/*
 * Reads Wi-Fi scan results one hotspot per packet. The request carries a packet index. The reply
 * echoes the index with the hotspot's UTF-8 text as parameter 0x01, or holds a single result byte
 * on failure. The same packetIndex field is taken from the request, written in the reply and
 * replaced when a reply is parsed.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.nio.charset.StandardCharsets;

/**
 * 读取热点扫描结果 (0x32), 每包一个热点. 请求: 包序号(32, 从0开始).
 * 回复: 包序号(32, 0xFFFFFFFF 为没有更多热点), 可选参数 0x01 长度(16)+热点信息(JSON, UTF-8); 失败时只有结果码(8).
 */
public class MsgAppGetWifiHotspotSearch extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Wifi disabled."};

    /**
     * Unsigned 32-bit on the wire; a long holds 0xFFFFFFFF as 4294967295.
     */
    private long packetIndex;
    private String packet;

    public long getPacketIndex() {
        return packetIndex;
    }

    public void setPacketIndex(long packetIndex) {
        this.packetIndex = packetIndex;
    }

    public String getPacket() {
        return packet;
    }

    public void setPacket(String packet) {
        this.packet = packet;
    }

    public MsgAppGetWifiHotspotSearch() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x32;
    }

    public MsgAppGetWifiHotspotSearch(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                packetIndex = BitBuffer.wrap(data).getLongUnsigned(32);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putLong(packetIndex, 32);
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackPack() {
        if (getRtCode() != 0) {
            cData = new byte[]{getRtCode()};
            dataLen = 1;
            return;
        }
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putLong(packetIndex, 32);
        // A null packet omits parameter 0x01. The 16-bit length counts UTF-8 bytes, so a
        // multi-byte character adds more than one.
        if (packet != null) {
            byte[] b = packet.getBytes(StandardCharsets.UTF_8);
            bb.putInt(0x01, 8);
            bb.putInt(b.length, 16);
            bb.put(b);
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        if (cData == null || cData.length == 0) {
            return;
        }
        // A one-byte reply is a result code, not a packet, since a packet reply holds at least the
        // four-byte index.
        if (cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < ERROR_MSG.length) setRtMsg(ERROR_MSG[cData[0]]);
            return;
        }
        try {
            BitBuffer bb = BitBuffer.wrap(cData);
            packetIndex = bb.getLongUnsigned(32);
            // Cleared so a reply without 0x01 leaves packet null instead of keeping the previous
            // hotspot.
            packet = null;
            while (bb.position() / 8 < cData.length) {
                if (bb.getIntUnsigned(8) == 0x01) {
                    packet = new String(bb.get(new byte[bb.getIntUnsigned(16)]), StandardCharsets.UTF_8);
                }
            }
        } catch (Exception ex) {
        }
        setRtCode((byte) 0);
    }
}
