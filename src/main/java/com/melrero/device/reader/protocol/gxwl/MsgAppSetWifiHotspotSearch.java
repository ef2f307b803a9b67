/*
 * Represents the Wi-Fi scan request, which has no payload; pack is not overridden here, and the
 * reply's single result byte is mapped to a text.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 扫描 Wi-Fi 热点 (0x31). 请求无数据. 回复: 结果码(8).
 */
public class MsgAppSetWifiHotspotSearch extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Wifi disabled."};

    public MsgAppSetWifiHotspotSearch() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x31;
    }

    public MsgAppSetWifiHotspotSearch(byte[] data) {
        // Any bytes passed in are ignored; only the message type is set.
        this();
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
