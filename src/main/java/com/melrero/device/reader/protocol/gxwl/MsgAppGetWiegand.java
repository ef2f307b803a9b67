/*
 * Reads the Wiegand switch, format and content settings. They are three one-byte values in a fixed
 * order, carried by the reply to an empty request.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读取韦根参数 (0x0E). 请求无数据. 回复: 开关(8), 格式(8), 内容(8), 与 MsgAppSetWiegand 相同.
 */
public class MsgAppGetWiegand extends Message {

    private int wiegandSwitch;
    private int wiegandFormat;
    private int wiegandContent;

    public int getWiegandSwitch() {
        return wiegandSwitch;
    }

    public void setWiegandSwitch(int wiegandSwitch) {
        this.wiegandSwitch = wiegandSwitch;
    }

    public int getWiegandFormat() {
        return wiegandFormat;
    }

    public void setWiegandFormat(int wiegandFormat) {
        this.wiegandFormat = wiegandFormat;
    }

    public int getWiegandContent() {
        return wiegandContent;
    }

    public void setWiegandContent(int wiegandContent) {
        this.wiegandContent = wiegandContent;
    }

    public MsgAppGetWiegand() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x0E;
    }

    @Override
    public void pack() {
    }

    @Override
    public void ackPack() {
        // The casts keep only the low 8 bits of each value, in the same order ackUnpack reads them
        // back.
        cData = new byte[]{(byte) wiegandSwitch, (byte) wiegandFormat, (byte) wiegandContent};
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        // All three bytes must be present. Each is masked to 0..255, so 0x80 reads back as 128,
        // not -128.
        if (cData != null && cData.length >= 3) {
            wiegandSwitch = cData[0] & 0xFF;
            wiegandFormat = cData[1] & 0xFF;
            wiegandContent = cData[2] & 0xFF;
            setRtCode((byte) 0);
        }
    }
}
