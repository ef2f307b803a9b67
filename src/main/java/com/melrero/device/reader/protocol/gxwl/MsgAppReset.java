/*
 * Declares the reset command (msgId 0x0F) with no payload of its own. Packing and reply decoding
 * fall to Message, and the byte-array constructor ignores its input.
 */
package com.melrero.device.reader.protocol.gxwl;

public  class MsgAppReset extends Message{
    public MsgAppReset() {
            try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 0x0F;
            this.dataLen=0;
        } catch (Exception e) {}
    }
    public MsgAppReset(byte[]  data) {
        this();
    }

    @Override
    public void  pack(){
        super.pack();
    }

    @Override
    public void  ackUnpack(){
        super.ackUnpack();
    }
}
