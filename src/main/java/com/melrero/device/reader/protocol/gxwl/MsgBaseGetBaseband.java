/*
 * Sends an empty request and decodes the reply's PID/value pairs through the inherited read; any
 * PID missing from the reply keeps its -1 default.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读取基带参数: 请求无数据; 回复字段与 MsgBaseSetBaseband 的请求相同
 */
public class MsgBaseGetBaseband extends MsgBaseSetBaseband {
    public MsgBaseGetBaseband() {
        msgType.msgId = (byte) 0x0c;
    }

    public MsgBaseGetBaseband(byte[] data) {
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
