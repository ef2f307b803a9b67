/*
 * Reuses MsgBaseWriteEpc unchanged except for the message id, which is overwritten after the
 * parent constructor runs.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 写标签(国标指令集): 字段与回复同 MsgBaseWriteEpc, 消息ID 0x51
 */
public class MsgBaseWriteGb extends MsgBaseWriteEpc {
    public MsgBaseWriteGb() {
        msgType.msgId = (byte) 0x51;
    }

    public MsgBaseWriteGb(byte[] data) {
        super(data);
        msgType.msgId = (byte) 0x51;
    }
}
