/*
 * Asks for the calibration value stored for one power level and parses the power and value in the
 * reply. The request carries only the power byte; the reply echoes the power and adds the 16-bit
 * value.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 获取发射功率校准值. 请求: 功率(8, dBm). 回复: 功率(8) | 校准值(16), 与 MsgTestPowerCalibration 的请求相同.
 */
public class MsgTestPowerCalibrationGet extends Message {
    private int power;
    private int value;

    public MsgTestPowerCalibrationGet() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            msgType.msgId = 0x04;
            dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public MsgTestPowerCalibrationGet(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                power = BitBuffer.wrap(data).getIntUnsigned(8);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void pack() {
        BitBuffer buffer = BitBuffer.allocateDynamic();
        buffer.putInt(power, 8);
        cData = buffer.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        // Power plus value need three bytes, so a shorter reply leaves both fields and the return
        // code unchanged. The power in the reply overwrites the requested one, and code 0 is set
        // because the reply has no result byte.
        if (cData != null && cData.length >= 3) {
            BitBuffer buffer = BitBuffer.wrap(cData);
            power = buffer.getIntUnsigned(8);
            value = buffer.getIntUnsigned(16);
            setRtCode((byte) 0);
        }
    }
}
