/*
 * Sets the DC bias level with a single-byte request and reads back a one-byte success or failure.
 * The constructor and pack share the one field, so a request parsed from bytes packs back to the
 * same byte.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 设置直流电平. 请求: 直流电平值(8), 与 MsgTestDCbiasGet 的回复相同. 回复: 1 字节结果.
 */
public class MsgTestDCbias extends Message {
    private byte param;

    public MsgTestDCbias() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            msgType.msgId = 0x01;
            dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public MsgTestDCbias(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                // getByteUnsigned returns the 8 bits cast to byte, so values above 127 are held as
                // negative. pack masks with 0xFF to restore them: 200 is held as -56 and written
                // as 200.
                param = BitBuffer.wrap(data).getByteUnsigned(8);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void pack() {
        BitBuffer buffer = BitBuffer.allocateDynamic();
        buffer.putInt(param & 0xFF, 8);
        cData = buffer.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
            put((byte) 0x00, "Success.");
            put((byte) 0x01, "Failure.");
        }};
        // A reply that is not exactly one byte long is ignored.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (dicErrorMsg.containsKey(cData[0])) {
                setRtMsg(dicErrorMsg.get(cData[0]));
            }
        }
    }
}
