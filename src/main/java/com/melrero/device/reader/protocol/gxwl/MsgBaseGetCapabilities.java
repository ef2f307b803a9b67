/*
 * Queries the reader's limits with an empty request and decodes the reply into power bounds, an
 * antenna count and two index lists. ackUnpack walks the reply with a single cursor: first three
 * fixed bytes, then a count-prefixed frequency list, then a count-prefixed protocol list.
 */
package com.melrero.device.reader.protocol.gxwl;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取基带能力: 请求无数据; 回复: 最小功率(1, dBm) | 最大功率(1, dBm) | 天线数(1) |
 * 频段数(1) + 频段索引(各1, 同 MsgBaseSetFreqRange) | 协议数(1) + 协议(各1, 0 ISO18000-6C, 1 ISO18000-6B, 2 国标, 3 国军标)
 */
public class MsgBaseGetCapabilities extends Message {
    private int minPower;
    private int maxPower;
    private int antennaCount;
    private List<Integer> frequencyArray = new ArrayList<>();
    private List<Integer> protocolArray = new ArrayList<>();

    public MsgBaseGetCapabilities() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = (byte) 0x00;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseGetCapabilities(byte[] data) {
        this();
    }

    public int getMinPower() {
        return minPower;
    }

    public int getMaxPower() {
        return maxPower;
    }

    public int getAntennaCount() {
        return antennaCount;
    }

    /**
     * Returns the live list, which every ackUnpack clears and refills.
     */
    public List<Integer> getFrequencyArray() {
        return frequencyArray;
    }

    public List<Integer> getProtocolArray() {
        return protocolArray;
    }

    @Override
    public void ackUnpack() {
        try {
            // Replies shorter than three bytes leave every field untouched; otherwise rtCode is
            // set to success before the optional lists are read.
            if (cData != null && cData.length >= 3) {
                minPower = cData[0] & 0xFF;
                maxPower = cData[1] & 0xFF;
                antennaCount = cData[2] & 0xFF;
                setRtCode((byte) 0x00);
                frequencyArray.clear();
                protocolArray.clear();
                int i = 3;
                // Example: reply 0A 21 04 02 00 03 01 00 gives min 10, max 33, 4 antennas,
                // frequency indexes [0, 3] and protocols [0]. A missing count byte counts as zero;
                // a count larger than the bytes left throws, the catch swallows it, and the lists
                // stay partly filled.
                for (int n = i < cData.length ? cData[i++] & 0xFF : 0; n > 0; n--) {
                    frequencyArray.add(cData[i++] & 0xFF);
                }
                for (int n = i < cData.length ? cData[i++] & 0xFF : 0; n > 0; n--) {
                    protocolArray.add(cData[i++] & 0xFF);
                }
            }
        } catch (Exception e) {
        }
    }
}
