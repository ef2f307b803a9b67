/*
 * Sends a caller-supplied byte array unchanged as the payload of message id 0xe4, then reads a
 * one-byte reply into a return code and, for codes 0 to 2, a text message.
 */
package com.melrero.device.reader.protocol.gxwl;

import java.util.Hashtable;

public class MsgBaseSetGjbBaseband extends Message {
    public MsgBaseSetGjbBaseband() {
        try {
            msgType = new Message.MsgType();
            msgType.mt_8_11 = "0010";

            msgType.msgId = (byte)0xe4;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseSetGjbBaseband(byte[] dataSet){
        this();
        // pack reads the length of this array, so it must be set before pack runs; the no-argument
        // constructor leaves it unset.
        cData = dataSet;
        dataLen = dataSet.length;
    }

    @Override
    public void pack() {
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
            put((byte)0, "Success.");
            put((byte)1, "Parameter reader is not supported.");
            put((byte)2, "Save failure.");
        }};

        // Replies that are not exactly one byte leave the return code and message unset.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (dicErrorMsg.containsKey(cData[0])) {
                setRtMsg(dicErrorMsg.get(cData[0]));
            }
        }
    }
}
