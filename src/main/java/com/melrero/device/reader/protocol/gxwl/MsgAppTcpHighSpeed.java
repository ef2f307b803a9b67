/*
 * Handles one command used both to read and to write the high-speed Ethernet switch. A request is
 * the read/write byte plus, when onOff is set, tag 0x01 and its value. The reply is the result
 * byte plus the same optional tag, and readParams decodes that tag on both paths.
 * Integer.MAX_VALUE in onOff means the tag is omitted.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 高速以太网 (0x19), 读写合一.
 * 数据: 读写类型(8, 0-读 1-写), 可选参数 0x01 开关(8). 回复: 结果码(8), 可选参数 0x01 开关(8) (读时带回).
 */
public class MsgAppTcpHighSpeed extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Parameter error."};

    private int sgType; // 0-读 1-写
    private int onOff = Integer.MAX_VALUE; // Integer.MAX_VALUE 为不带此参数

    public int getSgType() {
        return sgType;
    }

    public void setSgType(int sgType) {
        this.sgType = sgType;
    }

    public int getOnOff() {
        return onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    public MsgAppTcpHighSpeed() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x19;
    }

    public MsgAppTcpHighSpeed(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                sgType = bb.getIntUnsigned(8);
                readParams(bb, data.length);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        // e.g. sgType 1 with onOff 1 gives 0x01 0x01 0x01; sgType 0 with onOff unset gives just
        // 0x00.
        cData = onOff == Integer.MAX_VALUE ? new byte[]{(byte) sgType} : new byte[]{(byte) sgType, 0x01, (byte) onOff};
        dataLen = cData.length;
    }

    @Override
    public void ackPack() {
        // The reply carries onOff only when it is set, so an answer to a read can return the
        // current switch.
        cData = onOff == Integer.MAX_VALUE ? new byte[]{getRtCode()} : new byte[]{getRtCode(), 0x01, (byte) onOff};
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length > 0) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < ERROR_MSG.length) setRtMsg(ERROR_MSG[cData[0]]);
            try {
                BitBuffer bb = BitBuffer.wrap(cData);
                // Skips the result byte so readParams starts at the first tag.
                bb.position(8);
                readParams(bb, cData.length);
            } catch (Exception ex) {
            }
        }
    }

    private void readParams(BitBuffer bb, int length) {
        // length is in bytes while position is in bits, hence the division by 8.
        while (bb.position() / 8 < length) {
            if (bb.getIntUnsigned(8) == 0x01) {
                onOff = bb.getIntUnsigned(8);
            }
        }
    }
}
