/*
 * Reads the whitelist one packet at a time. The request names a packet number. The reply echoes
 * that number with the packet bytes as optional parameter 0x01, or carries only a one-byte result
 * code on failure. The same packetNumber field is read from the request, echoed in the reply and
 * overwritten when a reply is parsed.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 读取白名单 (0x20), 分包读出白名单文件. 请求: 包序号(32, 从0开始).
 * 回复: 包序号(32, 0xFFFFFFFF 为最后一包), 可选参数 0x01 包内容长度(16)+包内容; 失败时只有结果码(8).
 */
public class MsgAppGetWhiteList extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Read fail."};

    /**
     * Holds an unsigned 32-bit value in a Long, so 0xFFFFFFFF reads back as 4294967295 rather than
     * -1.
     */
    private Long packetNumber = 0L;
    private byte[] packetContent;

    public Long getPacketNumber() {
        return packetNumber;
    }

    public void setPacketNumber(Long packetNumber) {
        this.packetNumber = packetNumber;
    }

    public byte[] getPacketContent() {
        return packetContent;
    }

    public void setPacketContent(byte[] packetContent) {
        this.packetContent = packetContent;
    }

    public MsgAppGetWhiteList() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x20;
    }

    public MsgAppGetWhiteList(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                // Any read error keeps the default packet number of 0.
                packetNumber = BitBuffer.wrap(data).getLongUnsigned(32);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putLong(packetNumber == null ? 0 : packetNumber, 32);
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
        bb.putLong(packetNumber == null ? 0 : packetNumber, 32);
        // Empty content is left out, so the reply is then just the four-byte number.
        if (packetContent != null && packetContent.length > 0) {
            bb.putInt(0x01, 8);
            bb.putInt(packetContent.length, 16);
            bb.put(packetContent);
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        if (cData == null || cData.length == 0) {
            return;
        }
        if (cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < ERROR_MSG.length) setRtMsg(ERROR_MSG[cData[0]]);
            return;
        }
        try {
            BitBuffer bb = BitBuffer.wrap(cData);
            packetNumber = bb.getLongUnsigned(32);
            // Cleared first, so a reply without 0x01 does not keep the previous packet's bytes.
            packetContent = null;
            while (bb.position() / 8 < cData.length) {
                if (bb.getIntUnsigned(8) == 0x01) {
                    packetContent = bb.get(new byte[bb.getIntUnsigned(16)]);
                }
            }
        } catch (Exception ex) {
        }
        setRtCode((byte) 0);
    }
}
