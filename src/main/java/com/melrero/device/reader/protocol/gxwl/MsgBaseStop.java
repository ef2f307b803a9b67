/*
 * Sends message id 0xff with no payload and reads the first byte of the reply as a return code;
 * codes 0 and 1 also get a text message.
 */
package com.melrero.device.reader.protocol.gxwl;

import java.util.HashMap;

public class MsgBaseStop extends Message {
    public MsgBaseStop() {
        try {
            msgType = new Message.MsgType();
            msgType.mt_8_11 = "0010";

            msgType.msgId = (byte)0xff;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    /**
     * The data argument is ignored, so this gives the same object as the no-argument constructor.
     */
    public MsgBaseStop(byte[] data){
        this();
    }

    @Override
    public void pack() {
        super.pack();
    }

    @Override
    public void ackUnpack() {
        HashMap<Byte, String> dicErrorMsg = new HashMap<Byte, String>() {{
            put((byte)0, "Success.");
            put((byte)1, "Save failure.");
        }};

        // Any non-empty reply is accepted here, and only its first byte is used.
        if (cData != null && cData.length > 0) {
            setRtCode(cData[0]);
            if (dicErrorMsg.containsKey(cData[0])) {
                setRtMsg(dicErrorMsg.get(cData[0]));
            }
        }
    }
}
