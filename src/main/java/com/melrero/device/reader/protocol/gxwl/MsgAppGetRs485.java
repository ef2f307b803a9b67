/*
 * Reads the RS485 address and baud-rate index, two single bytes in a fixed order, in reply to an
 * empty request.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 读取 RS485 参数 (0x16). 请求无数据. 回复: 地址(8), 波特率序号(8).
 */
public class MsgAppGetRs485 extends Message {

    private int address;
    private int baudRate;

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

    public MsgAppGetRs485() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x16;
    }

    @Override
    public void pack() {
    }

    @Override
    public void ackPack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        // Each value is written as one byte, address first, which is the order ackUnpack reads.
        bb.putInt(address, 8);
        bb.putInt(baudRate, 8);
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        // Both bytes are required, and each is masked to 0..255. A shorter reply leaves the fields
        // and the result code untouched.
        if (cData != null && cData.length > 1) {
            address = cData[0] & 0xFF;
            baudRate = cData[1] & 0xFF;
            setRtCode((byte) 0);
        }
    }
}
