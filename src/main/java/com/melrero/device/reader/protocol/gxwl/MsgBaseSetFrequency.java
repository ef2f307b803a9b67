/*
 * Carries the hopping flag and an optional list of frequency-point indexes, packed as one flag
 * byte plus a PID 1 block with a 2-byte count. read decodes the same layout and clears the list
 * first, so repeated parses do not pile up; MsgBaseGetFrequency uses it for its reply.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置工作频点: 自动跳频(1, 0 只用所列频点, 1 在当前频段内自动跳频) | 可选参数:
 * 1 频点列表(长度2 + 每个频点序号1字节)
 */
public class MsgBaseSetFrequency extends Message {
    private int automatically;
    private List<Integer> listFreqCursor = new ArrayList<>();

    public MsgBaseSetFrequency() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = (byte) 0x05;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseSetFrequency(byte[] data) {
        this();
        read(data);
    }

    public int getAutomatically() {
        return automatically;
    }

    /**
     * Returns the live list; callers add points to it before calling pack.
     */
    public List<Integer> getListFreqCursor() {
        return listFreqCursor;
    }

    void read(byte[] data) {
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                automatically = bb.getIntUnsigned(8);
                listFreqCursor.clear();
                // The count is read as 16 bits and each entry as one unsigned byte; a PID other
                // than 1 is consumed without payload.
                while (bb.position() / 8 < data.length) {
                    if (bb.getByte() == 1) {
                        for (byte b : bb.get(new byte[bb.getIntUnsigned(16)])) {
                            listFreqCursor.add(b & 0xFF);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putInt(automatically, 8);
        // An empty list leaves out PID 1 entirely. Example: flag 0 with points [1, 5] packs six
        // bytes: the flag, PID 1, a 2-byte count of 2, then 1 and 5.
        if (!listFreqCursor.isEmpty()) {
            bb.putInt(1, 8);
            bb.putInt(listFreqCursor.size(), 16);
            for (int cursor : listFreqCursor) {
                bb.putInt(cursor, 8);
            }
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        String[] err = {"Success.", "Channel parameter reader is not supported.", "Frequency hopping parameter reader is not supported.",
                "Save failure."};
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < err.length) {
                setRtMsg(err[cData[0]]);
            }
        }
    }
}
