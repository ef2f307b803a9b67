/*
 * Sends msgId 0x04 with an empty body and decodes the reply into the fields inherited from
 * MsgBaseSetFreqRange.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读取频率范围: 请求无数据; 回复字段与 MsgBaseSetFreqRange 的请求相同
 */
public class MsgBaseGetFreqRange extends MsgBaseSetFreqRange {
    public MsgBaseGetFreqRange() {
        msgType.msgId = (byte) 0x04;
    }

    public MsgBaseGetFreqRange(byte[] data) {
        this();
    }

    @Override
    public void pack() {
        cData = null;
        dataLen = 0;
    }

    @Override
    public void ackUnpack() {
        // With a null or empty reply, the return code stays as it was; only a parsed reply sets it
        // to 0x00.
        if (cData != null && cData.length > 0) {
            read(cData);
            setRtCode((byte) 0x00);
        }
    }
}
