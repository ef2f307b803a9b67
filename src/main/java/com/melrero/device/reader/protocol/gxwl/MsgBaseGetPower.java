/*
 * Sends msgId 0x02 with an empty body, then fills the inherited MsgBaseSetPower fields from the
 * reply.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读取射频功率: 请求无数据; 回复字段与 MsgBaseSetPower 的请求相同
 */
public class MsgBaseGetPower extends MsgBaseSetPower {
    public MsgBaseGetPower() {
        msgType.msgId = (byte) 0x02;
    }

    public MsgBaseGetPower(byte[] data) {
        this();
    }

    @Override
    public void pack() {
        cData = null;
        dataLen = 0;
    }

    @Override
    public void ackUnpack() {
        // The return code becomes 0x00 only after reply data was parsed; an empty reply leaves it
        // unchanged.
        if (cData != null && cData.length > 0) {
            read(cData);
            setRtCode((byte) 0x00);
        }
    }
}
