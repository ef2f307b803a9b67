/*
 * Reads the Wi-Fi switch as a single byte, carried by the reply to an empty request.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读取 Wi-Fi 开关 (0x38). 请求无数据. 回复: 开关(8).
 */
public class MsgAppGetWifiOnOff extends Message {

    private int wifiSwitch;

    public int getWifiSwitch() {
        return wifiSwitch;
    }

    public void setWifiSwitch(int wifiSwitch) {
        this.wifiSwitch = wifiSwitch;
    }

    public MsgAppGetWifiOnOff() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x38;
    }

    @Override
    public void pack() {
    }

    @Override
    public void ackPack() {
        cData = new byte[]{(byte) wifiSwitch};
        dataLen = 1;
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length > 0) {
            // An empty reply leaves the switch and the result code untouched; the byte is masked
            // to 0..255.
            wifiSwitch = cData[0] & 0xFF;
            setRtCode((byte) 0);
        }
    }
}
