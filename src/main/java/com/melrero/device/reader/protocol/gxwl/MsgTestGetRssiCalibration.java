/*
 * Asks for the RSSI calibration value with an empty request and decodes the signed 16-bit reply
 * into standardValue.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 获取RSSI校准值. 请求无数据. 回复: standardValue(16, 有符号), 与 MsgTestSetRssiCalibration 的请求相同.
 */
public class MsgTestGetRssiCalibration extends Message {
    private short standardValue;

    public MsgTestGetRssiCalibration() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            msgType.msgId = 0x09;
            dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    /**
     * 请求不带数据
     */
    public MsgTestGetRssiCalibration(byte[] data) {
        this();
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length >= 2) {
            // getInt sign-extends, so a reply of 0xFF 0xF6 gives -10. Bytes after the first two
            // are ignored. Code 0 is set because the reply has no result byte.
            standardValue = (short) BitBuffer.wrap(cData).getInt(16);
            setRtCode((byte) 0);
        }
    }
}
