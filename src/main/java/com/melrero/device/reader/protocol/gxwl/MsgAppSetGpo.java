/*
 * Builds and parses the command that sets up to four output ports, each carried as an optional id
 * byte followed by a state byte. Each port field starts at Integer.MAX_VALUE, and pack writes a
 * pair only for ports whose field was changed from that marker, so unset ports are left out of the
 * message. The byte-array constructor reads the same pairs back. ackPack and ackUnpack carry the
 * one-byte result code of the reply.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 设置 GPO 输出口状态 (0x09).
 * 数据: 可选参数 pid(8)+状态(8, 0-断开 1-闭合): 0x01 GPO1, 0x02 GPO2, 0x03 GPO3, 0x04 GPO4. 回复: 结果码(8).
 */
public class MsgAppSetGpo extends Message {

    /**
     * Indexed by the reply's result byte; a code outside 0..1 leaves the message text unset.
     */
    private static final String[] ERROR_MSG = {"Success.", "Other error."};

    private int gpo1 = Integer.MAX_VALUE; // Integer.MAX_VALUE 为不设置
    private int gpo2 = Integer.MAX_VALUE;
    private int gpo3 = Integer.MAX_VALUE;
    private int gpo4 = Integer.MAX_VALUE;

    public int getGpo1() {
        return gpo1;
    }

    public void setGpo1(int gpo1) {
        this.gpo1 = gpo1;
    }

    public int getGpo2() {
        return gpo2;
    }

    public void setGpo2(int gpo2) {
        this.gpo2 = gpo2;
    }

    public int getGpo3() {
        return gpo3;
    }

    public void setGpo3(int gpo3) {
        this.gpo3 = gpo3;
    }

    public int getGpo4() {
        return gpo4;
    }

    public void setGpo4(int gpo4) {
        this.gpo4 = gpo4;
    }

    public MsgAppSetGpo() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x09;
    }

    public MsgAppSetGpo(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                // Reads id/value pairs until the bit position reaches the end of data. An unknown
                // id still consumes its value byte, so later pairs stay aligned. A truncated final
                // pair throws, and the catch keeps whatever was read before it.
                while (bb.position() / 8 < data.length) {
                    switch (bb.getIntUnsigned(8)) {
                        case 0x01: gpo1 = bb.getIntUnsigned(8); break;
                        case 0x02: gpo2 = bb.getIntUnsigned(8); break;
                        case 0x03: gpo3 = bb.getIntUnsigned(8); break;
                        case 0x04: gpo4 = bb.getIntUnsigned(8); break;
                        default: bb.getIntUnsigned(8); break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        // Array index i maps to port id i + 1, e.g. gpo3 = 0 with the others unset packs as 0x03
        // 0x00.
        int[] gpo = {gpo1, gpo2, gpo3, gpo4};
        for (int i = 0; i < gpo.length; i++) {
            if (gpo[i] != Integer.MAX_VALUE) {
                bb.putInt(i + 1, 8);
                bb.putInt(gpo[i], 8);
            }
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
