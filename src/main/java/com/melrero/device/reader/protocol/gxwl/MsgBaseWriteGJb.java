/*
 * Sends the same EPC write request and reply as MsgBaseWriteEpc under a different message id. The
 * id is set after the parent constructor has created msgType.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 写标签(国军标指令集): 字段与回复同 MsgBaseWriteEpc, 消息ID 0x61
 */
public class MsgBaseWriteGJb extends MsgBaseWriteEpc {
    public MsgBaseWriteGJb() {
        msgType.msgId = (byte) 0x61;
    }

    public MsgBaseWriteGJb(byte[] data) {
        super(data);
        msgType.msgId = (byte) 0x61;
    }
}
