/*
 * Builds and parses the request that locks one byte of a 6B tag, and decodes its reply. The layout
 * is fixed with no optional PIDs, so the byte[] constructor and pack read and write the same three
 * fields in the same order.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 锁 6B 标签字节: 天线(4) | UID(8) | 字节地址(1)
 */
public class MsgBaseLock6b extends Message {
    private long antennaEnable;
    /**
     * Starts as eight zero bytes, so pack writes a full 8-byte UID even when nothing was parsed.
     */
    private byte[] uid = new byte[8];
    private int lockIndex;

    public MsgBaseLock6b() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = (byte) 0x42;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseLock6b(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                antennaEnable = bb.getLongUnsigned(32);
                uid = bb.get(new byte[8]);
                lockIndex = bb.getIntUnsigned(8);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void pack() {
        // The body is 4 + 8 + 1 = 13 bytes while uid holds 8 bytes.
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putLong(antennaEnable, 32);
        bb.put(uid);
        bb.putInt(lockIndex, 8);
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        // Code 3 covers both a missing tag and a failed lock, so the reply gives no way to tell
        // them apart.
        String[] err = {"Success.", "Port parameter error.", "Lock parameter error.", "Tag not found or lock failure.",
                "Other error."};
        if (cData != null && cData.length > 0) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < err.length) {
                setRtMsg(err[cData[0]]);
            }
        }
    }
}
