/*
 * Keeps a per-antenna power map and converts it to and from 2-byte records of antenna number and
 * dBm; read is also used by MsgBaseGetPower to fill the map from its reply.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 设置射频功率: 每个天线 天线号(1, 从1起) | 功率(1, dBm), 可重复
 */
public class MsgBaseSetPower extends Message {
    private LinkedHashMap<Integer, Integer> dicPower = new LinkedHashMap<>();

    public MsgBaseSetPower() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = (byte) 0x01;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseSetPower(byte[] data) {
        this();
        read(data);
    }

    public Map<Integer, Integer> getDicPower() {
        return dicPower;
    }

    void read(byte[] data) {
        if (data != null) {
            dicPower.clear();
            // Example: 01 1E 02 14 gives {1: 30, 2: 20}. An odd trailing byte is ignored, and a
            // repeated antenna keeps its first position but takes the later power.
            for (int i = 0; i + 1 < data.length; i += 2) {
                dicPower.put(data[i] & 0xFF, data[i + 1] & 0xFF);
            }
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        // Records are written in the map's insertion order, one byte each for antenna and power.
        for (Map.Entry<Integer, Integer> en : dicPower.entrySet()) {
            bb.putInt(en.getKey(), 8);
            bb.putInt(en.getValue(), 8);
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        String[] err = {"Success.", "Port parameter reader is not supported.", "Power parameter reader is not supported.",
                "Save failure."};
        // Only a one-byte status reply is decoded.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < err.length) {
                setRtMsg(err[cData[0]]);
            }
        }
    }
}
