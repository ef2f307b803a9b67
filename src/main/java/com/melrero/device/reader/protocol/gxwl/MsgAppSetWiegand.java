/*
 * Holds the Wiegand switch, format and content selectors and moves them as three fixed bytes. The
 * decoding constructor reads them through BitBuffer, while pack builds the array directly; both
 * use the same order. ackUnpack maps result codes 0 to 3 to texts, with a separate code for a
 * disabled interface.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 设置韦根参数 (0x0D).
 * 数据: 开关(8, 0-关 1-开), 格式(8, 0-韦根26 1-韦根34 2-韦根66), 内容(8, 0-EPC 1-TID). 回复: 结果码(8).
 */
public class MsgAppSetWiegand extends Message {

    /**
     * Indexed by the reply byte; codes 4 and up, or negative bytes, leave the text unset.
     */
    private static final String[] ERROR_MSG = {"Success.", "Wiegand disabled.", "Parameter error.", "Wiegand content error."};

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

    public MsgAppSetWiegand() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x0D;
    }

    public MsgAppSetWiegand(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                // Positional: a short payload throws part-way, and the catch leaves the unread
                // fields at 0.
                wiegandSwitch = bb.getIntUnsigned(8);
                wiegandFormat = bb.getIntUnsigned(8);
                wiegandContent = bb.getIntUnsigned(8);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        // Each int is narrowed by a byte cast, so values above 255 lose their high bits.
        cData = new byte[]{(byte) wiegandSwitch, (byte) wiegandFormat, (byte) wiegandContent};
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
