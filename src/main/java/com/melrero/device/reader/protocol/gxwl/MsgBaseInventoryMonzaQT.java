/*
 * Same body and reply handling as MsgBaseInventoryEpc; the message ID is overwritten after the
 * parent constructor runs, including after super(data) has parsed the body.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * Monza QT 盘存: 字段与回复同 MsgBaseInventoryEpc, 消息ID 0x14
 */
public class MsgBaseInventoryMonzaQT extends MsgBaseInventoryEpc {
    public MsgBaseInventoryMonzaQT() {
        msgType.msgId = (byte) 0x14;
    }

    public MsgBaseInventoryMonzaQT(byte[] data) {
        super(data);
        msgType.msgId = (byte) 0x14;
    }
}
