/*
 * Builds a request with message id 0xe2 whose payload is a caller-supplied byte array sent
 * unchanged, and reads the reply as one status byte that is mapped to a text message when it is 0,
 * 1 or 2.
 */
package com.melrero.device.reader.protocol.gxwl;

import java.util.Hashtable;

public class MsgBaseSetGbBaseband extends Message {
    public MsgBaseSetGbBaseband() {
        try {
            msgType = new Message.MsgType();
            msgType.mt_8_11 = "0010";

            msgType.msgId = (byte)0xe2;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseSetGbBaseband(byte[] dataSet){
        this();
        // The array is kept as given, and pack only refreshes dataLen from it, so cData must be
        // set before pack is called.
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

        // A reply of any other length leaves the return code and message untouched.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (dicErrorMsg.containsKey(cData[0])) {
                setRtMsg(dicErrorMsg.get(cData[0]));
            }
        }
    }
}
