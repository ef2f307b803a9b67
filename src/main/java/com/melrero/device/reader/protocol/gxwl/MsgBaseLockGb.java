/*
 * Reuses MsgBaseLockEpc unchanged; each constructor overwrites the message ID after the parent
 * constructor has set its own.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 锁标签(国标指令集): 字段与回复同 MsgBaseLockEpc, 消息ID 0x52
 */
public class MsgBaseLockGb extends MsgBaseLockEpc {
    public MsgBaseLockGb() {
        msgType.msgId = (byte) 0x52;
    }

    public MsgBaseLockGb(byte[] data) {
        super(data);
        msgType.msgId = (byte) 0x52;
    }
}
