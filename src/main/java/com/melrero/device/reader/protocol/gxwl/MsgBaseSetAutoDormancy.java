/*
 * Carries the on/off flag and an optional idle time for automatic dormancy. pack writes them as
 * one fixed byte plus a PID 1 block, and read parses the same layout back; MsgBaseGetAutoDormancy
 * reuses read for its reply.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 设置自动休眠: 开关(1, 0 关, 1 开) | 可选参数: 1 空闲时间(2, 单位10ms, 空闲该时长后休眠)
 */
public class MsgBaseSetAutoDormancy extends Message {
    private int onOff;
    // -1 为未设置, 不组包
    private int freeTime = -1;

    public MsgBaseSetAutoDormancy() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = (byte) 0x0d;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseSetAutoDormancy(byte[] data) {
        this();
        read(data);
    }

    public int getOnOff() {
        return onOff;
    }

    public int getFreeTime() {
        return freeTime;
    }

    void read(byte[] data) {
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                onOff = bb.getIntUnsigned(8);
                // freeTime is assigned only when PID 1 appears, so a body holding just the flag
                // leaves the -1 set at construction; other PID bytes are consumed without payload.
                while (bb.position() / 8 < data.length) {
                    if (bb.getByte() == 1) {
                        freeTime = bb.getIntUnsigned(16);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putInt(onOff, 8);
        // Example: onOff 1 and freeTime 300 pack four bytes (the flag, PID 1 and two bytes of
        // 300), an idle time of 300 × 10 ms = 3 s.
        if (freeTime != -1) {
            bb.putInt(1, 8);
            bb.putInt(freeTime, 16);
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        String[] err = {"Success.", "Parameter reader is not supported.", "Save failure."};
        // The reply must be a single status byte; anything longer is not decoded here.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < err.length) {
                setRtMsg(err[cData[0]]);
            }
        }
    }
}
