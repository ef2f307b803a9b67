/*
 * Sends msgId 0x06 with no payload and reads the reply into the fields inherited from
 * MsgBaseSetFrequency.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读取工作频点: 请求无数据; 回复字段与 MsgBaseSetFrequency 的请求相同
 */
public class MsgBaseGetFrequency extends MsgBaseSetFrequency {
    public MsgBaseGetFrequency() {
        msgType.msgId = (byte) 0x06;
    }

    public MsgBaseGetFrequency(byte[] data) {
        this();
    }

    @Override
    public void pack() {
        cData = null;
        dataLen = 0;
    }

    @Override
    public void ackUnpack() {
        // When the reply carries no data, nothing is parsed and the return code is left unchanged.
        if (cData != null && cData.length > 0) {
            read(cData);
            setRtCode((byte) 0x00);
        }
    }
}
