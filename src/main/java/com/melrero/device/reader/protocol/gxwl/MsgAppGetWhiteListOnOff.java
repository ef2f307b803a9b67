/*
 * Reads the whitelist switch and match area, two single bytes in a fixed order, in reply to an
 * empty request.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读取白名单开关 (0x26). 请求无数据. 回复: 开关(8), 匹配区域(8), 与 MsgAppSetWhiteListOnOff 相同.
 */
public class MsgAppGetWhiteListOnOff extends Message {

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

    public MsgAppGetWhiteListOnOff() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x26;
    }

    @Override
    public void pack() {
    }

    @Override
    public void ackPack() {
        // Both ints are cast to byte, so only their low 8 bits are sent.
        cData = new byte[]{(byte) onOrOff, (byte) filterArea};
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        // A reply under two bytes is ignored, leaving the fields and the result code as they were.
        if (cData != null && cData.length >= 2) {
            onOrOff = cData[0] & 0xFF;
            filterArea = cData[1] & 0xFF;
            setRtCode((byte) 0);
        }
    }
}
