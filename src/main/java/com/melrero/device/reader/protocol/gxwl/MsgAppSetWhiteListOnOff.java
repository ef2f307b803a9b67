/*
 * Sets the whitelist switch and match area as two raw bytes without using BitBuffer, and turns the
 * reply's single result byte into a code and text.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 设置白名单开关 (0x25). 数据: 开关(8, 0-关 1-开), 匹配区域(8, 0-EPC 1-TID 2-用户区). 回复: 结果码(8).
 */
public class MsgAppSetWhiteListOnOff extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Parameter error."};

    private int onOrOff;
    private int filterArea;

    public int getOnOrOff() {
        return onOrOff;
    }

    public void setOnOrOff(int onOrOff) {
        this.onOrOff = onOrOff;
    }

    public int getFilterArea() {
        return filterArea;
    }

    public void setFilterArea(int filterArea) {
        this.filterArea = filterArea;
    }

    public MsgAppSetWhiteListOnOff() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x25;
    }

    public MsgAppSetWhiteListOnOff(byte[] data) {
        this();
        if (data != null && data.length > 0) {
            // Masking with 0xFF keeps the value unsigned, so a byte of 0xFF reads as 255 rather
            // than -1.
            onOrOff = data[0] & 0xFF;
            // A one-byte payload sets only the switch; filterArea keeps its default of 0.
            if (data.length > 1) {
                filterArea = data[1] & 0xFF;
            }
        }
    }

    @Override
    public void pack() {
        // Both bytes are always sent. The byte casts keep only the low 8 bits, so 257 goes out as
        // 1.
        cData = new byte[]{(byte) onOrOff, (byte) filterArea};
        dataLen = cData.length;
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
