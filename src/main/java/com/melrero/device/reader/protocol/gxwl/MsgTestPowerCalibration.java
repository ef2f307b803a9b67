/*
 * Sends a transmit-power calibration value for one power level and decodes the one-byte result.
 * pack writes the power as 8 bits and the value as 16 bits. The byte-array constructor reads them
 * in the same order, and the reply of MsgTestPowerCalibrationGet uses the same layout.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 发射功率校准. 请求: 功率(8, dBm) | 校准值(16). 回复: 1 字节结果.
 */
public class MsgTestPowerCalibration extends Message {
    private int power;
    private int value;

    public MsgTestPowerCalibration() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            msgType.msgId = 0x03;
            dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public MsgTestPowerCalibration(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buffer = BitBuffer.wrap(data);
                power = buffer.getIntUnsigned(8);
                value = buffer.getIntUnsigned(16);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void pack() {
        BitBuffer buffer = BitBuffer.allocateDynamic();
        buffer.putInt(power, 8);
        // Only the low 16 bits of value are written, so 70000 would go out as 4464.
        buffer.putInt(value, 16);
        cData = buffer.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
            put((byte) 0x00, "Success.");
            put((byte) 0x01, "Power parameter error.");
            put((byte) 0x02, "Other error.");
        }};
        // The reply is decoded only when exactly one byte comes back. Codes 0 to 2 get a text;
        // others keep only the code.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (dicErrorMsg.containsKey(cData[0])) {
                setRtMsg(dicErrorMsg.get(cData[0]));
            }
        }
    }
}
