/*
 * Reuses MsgBaseLockEpc unchanged; each constructor overwrites the message ID after the parent
 * constructor has set its own.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 锁标签(国军标指令集): 字段与回复同 MsgBaseLockEpc, 消息ID 0x62
 */
public class MsgBaseLockGJb extends MsgBaseLockEpc {
    public MsgBaseLockGJb() {
        msgType.msgId = (byte) 0x62;
    }

    public MsgBaseLockGJb(byte[] data) {
        super(data);
        msgType.msgId = (byte) 0x62;
    }
}
