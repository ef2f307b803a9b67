/*
 * Stores up to four one-byte baseband settings indexed by PID and sends only those that were set,
 * as PID/value pairs. read parses the same pairs and is reused by MsgBaseGetBaseband for its
 * reply.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 设置基带参数, 均为可选参数(各1字节): 1 基带速率, 2 默认Q值, 3 Session, 4 盘存标志(0 仅A, 1 仅B, 2 A/B 轮换)
 */
public class MsgBaseSetBaseband extends Message {
    // 依次为 PID 1~4 的值, -1 为未设置, 不组包
    private int[] values = {-1, -1, -1, -1};

    public MsgBaseSetBaseband() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = (byte) 0x0b;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseSetBaseband(byte[] data) {
        this();
        read(data);
    }

    /**
     * Each getter returns -1 when its PID was neither set nor present in parsed data.
     */
    public int getBaseSpeed() {
        return values[0];
    }

    public int getQValue() {
        return values[1];
    }

    public int getSession() {
        return values[2];
    }

    public int getInventoryFlag() {
        return values[3];
    }

    void read(byte[] data) {
        if (data != null) {
            // Every option is exactly two bytes, so the loop steps by 2; a PID outside 1..4 is
            // skipped along with its value byte, and a lone trailing byte is ignored.
            for (int i = 0; i + 1 < data.length; i += 2) {
                if (data[i] >= 1 && data[i] <= values.length) {
                    values[data[i] - 1] = data[i + 1] & 0xFF;
                }
            }
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        // Example: values {-1, 4, 1, -1} pack as 02 04 03 01, meaning Q value 4 and Session 1; an
        // array of all -1 gives an empty body.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != -1) {
                bb.putInt(i + 1, 8);
                bb.putInt(values[i], 8);
            }
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        String[] err = {"Success.", "Baseband speed reader is not supported.", "Q value parameter error.",
                "Session parameter error.", "Inventory flag parameter error.", "Save failure."};
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < err.length) {
                setRtMsg(err[cData[0]]);
            }
        }
    }
}
