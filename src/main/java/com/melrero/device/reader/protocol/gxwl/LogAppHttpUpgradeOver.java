/*
 * Represents the app-category log message that reports the result of an HTTP upgrade as a single
 * byte. ackPack writes upResult into a one-byte payload, and ackUnpack reads it back as an
 * unsigned value in 0 to 255.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

public class LogAppHttpUpgradeOver extends Message{

    /**
     * The -1 default marks a result that has not been set or decoded yet.
     */
    private int upResult = -1; // 升级结果

    public LogAppHttpUpgradeOver() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = EnumG.MSG_TYPE_BIT_APP;
            msgType.msgId = EnumG.AppLogMid_HttpUpgradeOver;
            msgType.mt_12 = "1";
            dataLen = 0;
        } catch (Exception e) {

        }
    }

    public int getUpResult() {
        return upResult;
    }

    public void setUpResult(int upResult) {
        this.upResult = upResult;
    }

    @Override
    public void pack() {
        super.pack();
    }

    @Override
    public void ackPack() {
        try {
            BitBuffer buffer = BitBuffer.allocateDynamic();
            // 升级结果
            buffer.putLong(upResult, 8);
            cData = buffer.asByteArray();
            dataLen = cData.length;
        } catch (Exception e) {

        }
    }

    @Override
    public void ackUnpack() {
        // A null or empty payload leaves upResult unchanged.
        if (cData != null && cData.length > 0) {
            BitBuffer buffer = BitBuffer.wrap(cData);
            buffer.position(0);

            upResult = buffer.getIntUnsigned(8);
        }
    }
}
