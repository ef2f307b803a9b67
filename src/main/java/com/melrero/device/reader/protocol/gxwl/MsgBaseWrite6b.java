/*
 * Builds and parses the body of the 6B tag write request and turns the one-byte reply into a
 * return code and text. pack writes the antenna field, the 8-byte UID, the start byte, a 16-bit
 * length and the data in that order, and the byte-array constructor reads them back in the same
 * order, so the two must change together.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 写 6B 标签: 天线(4) | UID(8) | 起始字节地址(1) | 数据长度(2) | 数据
 */
public class MsgBaseWrite6b extends Message {
    private long antennaEnable;
    private byte[] uid = new byte[8];
    private int start;
    private byte[] writeData = new byte[0];

    public MsgBaseWrite6b() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = (byte) 0x41;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseWrite6b(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                antennaEnable = bb.getLongUnsigned(32);
                uid = bb.get(new byte[8]);
                start = bb.getIntUnsigned(8);
                // The 16-bit length is read first and sizes the array. A length larger than the
                // bytes left makes get throw before the assignment, and the catch drops it, so
                // writeData stays the empty array.
                writeData = bb.get(new byte[bb.getIntUnsigned(16)]);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putLong(antennaEnable, 32);
        bb.put(uid);
        bb.putInt(start, 8);
        bb.putInt(writeData.length, 16);
        bb.put(writeData);
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        String[] err = {"Success.", "Port parameter error.", "Write parameter error.", "Tag not found or write failure.",
                "Other error."};
        if (cData != null && cData.length > 0) {
            setRtCode(cData[0]);
            // Codes 0 to 4 index the table. Any other byte, including one above 0x7F that reads as
            // negative, still sets the code but leaves the message text unchanged.
            if (cData[0] >= 0 && cData[0] < err.length) {
                setRtMsg(err[cData[0]]);
            }
        }
    }
}
