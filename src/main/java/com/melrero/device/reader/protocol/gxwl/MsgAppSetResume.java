/*
 * Builds and parses the one-byte body of a reader resume message that holds a single switch value.
 * pack() writes it to cData, the byte-array constructor reads it back, and ackUnpack() maps a
 * one-byte reply to a return code and message.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 读写器恢复
 */
public class MsgAppSetResume extends Message {

    /**
     * 读写器恢复开关
     */
    private int onOff;

    public int getOnOff() {
        return onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    /**
     * Sets msgId 0x17 with an empty body; the byte-array constructor calls this before reading the
     * switch.
     */
    public MsgAppSetResume() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 0x17;
            this.dataLen = 0;
        } catch (Exception ex) {

        }
    }

    public MsgAppSetResume(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buff = BitBuffer.wrap(data);
                buff.position(0);
                this.onOff = buff.getIntUnsigned(8);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void pack() {
        try {
            BitBuffer buff = BitBuffer.allocateDynamic();
            // onOff is written as an 8-bit field, giving a one-byte body.
            buff.putInt(this.onOff, 8);
            this.cData = buff.asByteArray();
            this.dataLen = this.cData.length;
        } catch (Exception ex) {

        }
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
            {
                put((byte) 0x00, "Success.");
                put((byte) 0x01, "Other error.");
            }
        };
        // A reply that is not exactly one byte is ignored. Codes 0x00 and 0x01 also set a text
        // message.
        if (this.cData != null && this.cData.length == 1) {
            this.setRtCode(this.cData[0]);
            if (dicErrorMsg.containsKey(this.cData[0])) {
                this.setRtMsg(dicErrorMsg.get(this.cData[0]));
            }
        }
    }

}
