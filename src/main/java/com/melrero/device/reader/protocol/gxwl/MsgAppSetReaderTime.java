/*
 * Converts a Date to and from the wire form of the set-time command: a 32-bit seconds count
 * followed by a 32-bit microseconds part, with a one-byte result code in the reply.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Date;

/**
 * 设置读写器时间 (0x10). 数据: UTC 秒(32), 微秒(32). 回复: 结果码(8).
 */
public class MsgAppSetReaderTime extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Other error."};

    private Date systemTime;

    public Date getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(Date systemTime) {
        this.systemTime = systemTime;
    }

    public MsgAppSetReaderTime() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x10;
    }

    public MsgAppSetReaderTime(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                long s = bb.getLongUnsigned(32);
                // Rebuilds milliseconds from seconds and microseconds, dropping sub-millisecond
                // precision; e.g. 5 s and 250000 µs give 5250 ms.
                systemTime = new Date(s * 1000 + bb.getLongUnsigned(32) / 1000);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        // A null time packs as zero seconds and zero microseconds.
        long ms = systemTime == null ? 0 : systemTime.getTime();
        bb.putLong(ms / 1000, 32);
        // Only the millisecond remainder is scaled, so 5250 ms packs as 5 and 250000.
        bb.putLong((ms % 1000) * 1000, 32);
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
