/*
 * Reads the serial-port baud-rate index, carried as a single byte in the reply to an empty
 * request.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 读取串口参数 (0x03). 请求无数据. 回复: 波特率序号(8), 与 MsgAppSetSerialParam 相同.
 */
public class MsgAppGetSerialParam extends Message {

    /**
     * 串口波特率序号
     */
    private int serialBaudrate;

    public int getSerialBaudrate() {
        return serialBaudrate;
    }

    public void setSerialBaudrate(int serialBaudrate) {
        this.serialBaudrate = serialBaudrate;
    }

    public MsgAppGetSerialParam() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x03;
    }

    @Override
    public void pack() {
    }

    @Override
    public void ackPack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putInt(serialBaudrate, 8);
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length > 0) {
            // The byte is masked so indexes above 127 read back as positive. An empty reply leaves
            // the value and the result code unchanged.
            serialBaudrate = cData[0] & 0xFF;
            setRtCode((byte) 0);
        }
    }
}
