/*
 * Takes every field, parser and reply handler from MsgBaseInventoryGJb; each constructor only
 * rewrites the message ID after the parent constructor has run.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 盘存(国标指令集): 字段与回复同 MsgBaseInventoryGJb, 消息ID 0x50
 */
public class MsgBaseInventoryGb extends MsgBaseInventoryGJb {
    public MsgBaseInventoryGb() {
        msgType.msgId = (byte) 0x50;
    }

    public MsgBaseInventoryGb(byte[] data) {
        super(data);
        msgType.msgId = (byte) 0x50;
    }
}
