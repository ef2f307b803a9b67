/*
 * Reads the level of each GPI input. The reply is a flat run of two-byte pairs, port then level,
 * mapped to and from a port-to-level HashMap.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.HashMap;
import java.util.Map;

/**
 * 读取 GPI 输入口状态 (0x0A). 请求无数据.
 * 回复: 每个输入口一项 端口号(8)+电平(8, 0-低 1-高).
 */
public class MsgAppGetGpiState extends Message {

    private HashMap<Integer, Integer> hpGpiState = new HashMap<>(); // 端口号 -> 电平

    public HashMap<Integer, Integer> getHpGpiState() {
        return hpGpiState;
    }

    public void setHpGpiState(HashMap<Integer, Integer> hpGpiState) {
        this.hpGpiState = hpGpiState;
    }

    public MsgAppGetGpiState() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x0A;
    }

    @Override
    public void pack() {
    }

    @Override
    public void ackPack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        if (hpGpiState != null) {
            // HashMap iteration order decides the pair order on the wire; each key and value takes
            // one byte.
            for (Map.Entry<Integer, Integer> entry : hpGpiState.entrySet()) {
                bb.putInt(entry.getKey(), 8);
                bb.putInt(entry.getValue(), 8);
            }
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length > 0) {
            hpGpiState = new HashMap<>();
            // Steps two bytes at a time, so {1,0,2,1} gives port 1 low and port 2 high; an odd
            // trailing byte is skipped.
            for (int i = 0; i + 1 < cData.length; i += 2) {
                hpGpiState.put(cData[i] & 0xFF, cData[i + 1] & 0xFF);
            }
            setRtCode((byte) 0);
        }
    }
}
