/*
 * Holds a map from antenna number to a 16-bit branch-enable mask and converts it to and from
 * 3-byte records. read is shared with MsgBaseGetAntennaHub, which uses it to decode its reply.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 设置天线组合: 每个天线 天线号(1, 从1起) | 分支天线使能(2, bit0 为分支1), 可重复
 */
public class MsgBaseSetAntennaHub extends Message {
    private LinkedHashMap<Integer, Integer> dicHub = new LinkedHashMap<>();

    public MsgBaseSetAntennaHub() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = (byte) 0x07;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseSetAntennaHub(byte[] data) {
        this();
        read(data);
    }

    public Map<Integer, Integer> getDicHub() {
        return dicHub;
    }

    void read(byte[] data) {
        if (data != null) {
            dicHub.clear();
            // Example: 01 00 03 02 00 01 gives {1: 3, 2: 1}, so antenna 1 enables branches 1 and
            // 2. Trailing bytes short of a full record are ignored, and a repeated antenna number
            // overwrites the mask but keeps its first position in the map.
            for (int i = 0; i + 2 < data.length; i += 3) {
                dicHub.put(data[i] & 0xFF, ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF));
            }
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        // Entries go out in insertion order because the map is a LinkedHashMap, one key byte and
        // two mask bytes each.
        for (Map.Entry<Integer, Integer> en : dicHub.entrySet()) {
            bb.putInt(en.getKey(), 8);
            bb.putInt(en.getValue(), 16);
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        String[] err = {"Success.", "Port parameter reader is not supported.", "Save failure."};
        // Only a reply of exactly one byte is decoded, so a longer body leaves rtCode unset.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < err.length) {
                setRtMsg(err[cData[0]]);
            }
        }
    }
}
