/*
 * Builds and parses the one-byte body of a serial port parameter message that carries the baud
 * rate setting. pack() writes it to cData and dataLen, the byte-array constructor reads it back,
 * and ackUnpack() reads the device's one-byte reply.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 串口参数
 */
public class MsgAppSetSerialParam extends Message {

    /**
     * Sets msgId 0x02 with an empty body; the byte-array constructor runs this first.
     */
    public MsgAppSetSerialParam() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 0x02;
            this.dataLen = 0;
        } catch (Exception ex) {

        }
    }

    public MsgAppSetSerialParam(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buff = BitBuffer.wrap(data);
                buff.position(0);
                this.serialBaudrate = buff.getByteUnsigned(8);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * 串口波特率
     */
    private int serialBaudrate;

    public int getSerialBaudrate() {
        return this.serialBaudrate;
    }

    public void setSerialBaudrate(int serialBaudrate) {
        this.serialBaudrate = serialBaudrate;
    }

    @Override
    public void pack() {
        // pack() has no try block, so any exception from BitBuffer reaches the caller.
        BitBuffer buff = BitBuffer.allocateDynamic();
        buff.putInt(this.serialBaudrate, 8);
        this.cData = buff.asByteArray();
        this.dataLen = this.cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
            {
                put((byte) 0x00, "Success.");
                put((byte) 0x01, "Failed,This baud rate is not supported .");
            }
        };
        // Only a one-byte reply is read. Code 0x01 maps to a message saying the baud rate is
        // unsupported, and unknown codes set only the return code.
        if (this.cData != null && this.cData.length == 1) {
            this.setRtCode(this.cData[0]);
            if (dicErrorMsg.containsKey(this.cData[0])) {
                this.setRtMsg(dicErrorMsg.get(this.cData[0]));
            }
        }
    }

}
