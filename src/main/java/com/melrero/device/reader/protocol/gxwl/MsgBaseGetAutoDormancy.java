/*
 * Sends an empty request and parses a non-empty reply with the inherited read into onOff and
 * freeTime; rtCode is forced to 0 because the reply has no status byte.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读取自动休眠参数: 请求无数据; 回复字段与 MsgBaseSetAutoDormancy 的请求相同
 */
public class MsgBaseGetAutoDormancy extends MsgBaseSetAutoDormancy {
    public MsgBaseGetAutoDormancy() {
        msgType.msgId = (byte) 0x0e;
    }

    public MsgBaseGetAutoDormancy(byte[] data) {
        this();
    }

    @Override
    public void pack() {
        cData = null;
        dataLen = 0;
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length > 0) {
            read(cData);
            setRtCode((byte) 0x00);
        }
    }
}
