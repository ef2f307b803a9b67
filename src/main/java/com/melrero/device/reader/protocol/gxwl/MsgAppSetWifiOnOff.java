/*
 * Sends the Wi-Fi switch as a single raw byte and turns the one-byte reply into a result code and
 * text.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 设置 Wi-Fi 开关 (0x37). 数据: 开关(8, 0-关 1-开). 回复: 结果码(8).
 */
public class MsgAppSetWifiOnOff extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Other error."};

    private int wifiSwitch;

    public int getWifiSwitch() {
        return wifiSwitch;
    }

    public void setWifiSwitch(int wifiSwitch) {
        this.wifiSwitch = wifiSwitch;
    }

    public MsgAppSetWifiOnOff() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x37;
    }

    public MsgAppSetWifiOnOff(byte[] data) {
        this();
        if (data != null && data.length > 0) {
            // Only the first byte is used; extra bytes are ignored, and the mask keeps the value
            // in 0..255.
            wifiSwitch = data[0] & 0xFF;
        }
    }

    @Override
    public void pack() {
        // Always exactly one byte; the cast keeps only the low 8 bits of wifiSwitch.
        cData = new byte[]{(byte) wifiSwitch};
        dataLen = 1;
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
