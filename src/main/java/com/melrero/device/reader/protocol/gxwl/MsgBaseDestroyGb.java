/*
 * Reuses MsgBaseDestroyEpc unchanged except for the message ID, which each constructor writes
 * after the parent constructor has set its own.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 灭活标签(国标指令集): 字段与回复同 MsgBaseDestroyEpc, 消息ID 0x53
 */
public class MsgBaseDestroyGb extends MsgBaseDestroyEpc {
    public MsgBaseDestroyGb() {
        msgType.msgId = (byte) 0x53;
    }

    public MsgBaseDestroyGb(byte[] data) {
        super(data);
        msgType.msgId = (byte) 0x53;
    }
}
