/*
 * Packs and parses the two fixed bytes of the RS485 setting command, address then baud-rate index,
 * and maps the reply's result byte to a message.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 设置 RS485 参数 (0x15). 数据: 地址(8), 波特率序号(8). 回复: 结果码(8).
 */
public class MsgAppSetRs485 extends Message {

    /**
     * Code 1 is the only failure this command names; any other code leaves the message text unset.
     */
    private static final String[] ERROR_MSG = {"Success.", "Failed,This baud rate is not supported ."};

    private int address; // RS485 地址
    /**
     * Sent as the raw index byte; pack writes it unchanged and does not convert it to or from a
     * speed.
     */
    private int baudRate; // 波特率序号

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public MsgAppSetRs485() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x15;
    }

    public MsgAppSetRs485(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                // Fields are positional. A one-byte array sets address and then throws on the baud
                // read, which the catch swallows, leaving baudRate at 0.
                address = bb.getIntUnsigned(8);
                baudRate = bb.getIntUnsigned(8);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        // Writes exactly two bytes, in the same order the decoding constructor reads them.
        bb.putInt(address, 8);
        bb.putInt(baudRate, 8);
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackPack() {
        cData = new byte[]{getRtCode()};
        dataLen = 1;
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < ERROR_MSG.length) setRtMsg(ERROR_MSG[cData[0]]);
        }
    }
}
