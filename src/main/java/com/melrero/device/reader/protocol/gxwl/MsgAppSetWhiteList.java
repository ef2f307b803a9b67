/*
 * Sends one chunk of a whitelist file per message: a 32-bit packet number and, when content is
 * present, a tagged block holding a 16-bit length and the chunk bytes. Callers split the file and
 * send one instance per chunk, setting packetNumber each time. The reply is one result byte mapped
 * to a short text.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 导入白名单 (0x21), 分包传送白名单文件.
 * 数据: 包序号(32, 0-开始 0xFFFFFFFF-结束), 可选参数 0x01 包内容长度(16)+包内容. 回复: 结果码(8).
 */
public class MsgAppSetWhiteList extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Import fail."};

    /**
     * Boxed, so it can be set to null; pack then writes 0 in its place.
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

    public MsgAppSetWhiteList() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x21;
    }

    public MsgAppSetWhiteList(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                packetNumber = bb.getLongUnsigned(32);
                while (bb.position() / 8 < data.length) {
                    // Tag 0x01 is followed by a 16-bit length and that many content bytes. A
                    // length larger than the remaining data throws, and the catch leaves
                    // packetContent without that chunk.
                    if (bb.getIntUnsigned(8) == 0x01) {
                        packetContent = bb.get(new byte[bb.getIntUnsigned(16)]);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putLong(packetNumber == null ? 0 : packetNumber, 32);
        // A null or empty chunk sends only the packet number, a 4-byte payload; a 3-byte chunk
        // gives 4 + 1 + 2 + 3 = 10 bytes.
        if (packetContent != null && packetContent.length > 0) {
            bb.putInt(0x01, 8);
            bb.putInt(packetContent.length, 16);
            bb.put(packetContent);
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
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
