/*
 * Reads the reader clock. The reply splits a Date into whole UTC seconds and the remaining
 * microseconds, 32 bits each, and rebuilds the Date from them.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Date;

/**
 * 读取读写器时间 (0x11). 请求无数据. 回复: UTC 秒(32), 微秒(32), 与 MsgAppSetReaderTime 相同.
 */
public class MsgAppGetReaderTime extends Message {

    private Date systemTime;

    public Date getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(Date systemTime) {
        this.systemTime = systemTime;
    }

    public MsgAppGetReaderTime() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x11;
    }

    @Override
    public void pack() {
    }

    @Override
    public void ackPack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        long ms = systemTime == null ? 0 : systemTime.getTime();
        bb.putLong(ms / 1000, 32);
        // The leftover milliseconds become microseconds: 1500 ms gives 1 second and 500000 µs.
        bb.putLong((ms % 1000) * 1000, 32);
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length >= 8) {
            BitBuffer bb = BitBuffer.wrap(cData);
            long s = bb.getLongUnsigned(32);
            // Reverses the split with millisecond precision: 1*1000 + 500000/1000 gives 1500 ms.
            // Replies shorter than 8 bytes are ignored.
            systemTime = new Date(s * 1000 + bb.getLongUnsigned(32) / 1000);
            setRtCode((byte) 0);
        }
    }
}
