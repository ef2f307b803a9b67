/*
 * Holds two optional upload-filter settings and sends each only when set, as PID-tagged fields.
 * read parses the same stream and is reused by MsgBaseGetTagLog for its reply.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 设置标签上传过滤参数, 均为可选参数: 1 重复标签过滤时间(2, 单位10ms), 2 RSSI 阈值(1)
 */
public class MsgBaseSetTagLog extends Message {
    // -1 为未设置, 不组包
    private int repeatedTime = -1;
    private int rssiThreshold = -1;

    public MsgBaseSetTagLog() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = (byte) 0x09;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseSetTagLog(byte[] data) {
        this();
        read(data);
    }

    public int getRepeatedTime() {
        return repeatedTime;
    }

    public int getRssiThreshold() {
        return rssiThreshold;
    }

    void read(byte[] data) {
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                // There are no fixed fields, so parsing starts with a PID; fields missing from the
                // body keep -1, and unknown PID bytes are consumed without payload.
                while (bb.position() / 8 < data.length) {
                    switch (bb.getByte()) {
                        case 1:
                            repeatedTime = bb.getIntUnsigned(16);
                            break;
                        case 2:
                            rssiThreshold = bb.getIntUnsigned(8);
                            break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        // Example: repeatedTime 100 with rssiThreshold unset packs three bytes (PID 1 and two
        // bytes of 100), a window of 100 × 10 ms = 1 s; with both unset the body is empty and
        // dataLen is 0.
        if (repeatedTime != -1) {
            bb.putInt(1, 8);
            bb.putInt(repeatedTime, 16);
        }
        if (rssiThreshold != -1) {
            bb.putInt(2, 8);
            bb.putInt(rssiThreshold, 8);
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        String[] err = {"Success.", "Parameter reader is not supported.", "Save failure."};
        // Replies longer than one byte are not decoded here.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < err.length) {
                setRtMsg(err[cData[0]]);
            }
        }
    }
}
