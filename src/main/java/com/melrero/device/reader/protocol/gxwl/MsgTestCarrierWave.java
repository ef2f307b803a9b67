/*
 * Builds the carrier-wave test request and decodes its one-byte result. The request turns the
 * carrier on or off for an antenna field at a channel index and a power. pack writes on/off, the
 * 32-bit antenna field, the channel index and the power, all unsigned, in the order the byte-array
 * constructor reads them.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 设置载波模式. 请求: 开关(8, 0 关 1 开) | 天线(32) | 频点序号(8) | 功率(8, dBm). 回复: 1 字节结果.
 */
public class MsgTestCarrierWave extends Message {
    private int onOff;
    /**
     * A 32-bit unsigned field is held in a long because an int would turn values with the top bit
     * set negative.
     */
    private long antennaNum;
    private int freqCursor;
    private int power;

    public MsgTestCarrierWave() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            msgType.msgId = 0x00;
            dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public MsgTestCarrierWave(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buffer = BitBuffer.wrap(data);
                onOff = buffer.getIntUnsigned(8);
                antennaNum = buffer.getLongUnsigned(32);
                freqCursor = buffer.getIntUnsigned(8);
                power = buffer.getIntUnsigned(8);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void pack() {
        BitBuffer buffer = BitBuffer.allocateDynamic();
        buffer.putInt(onOff, 8);
        buffer.putLong(antennaNum, 32);
        buffer.putInt(freqCursor, 8);
        buffer.putInt(power, 8);
        cData = buffer.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        // The keys are Byte, so containsKey(cData[0]) autoboxes the byte and matches these (byte)
        // casts. Integer keys would never match.
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
            put((byte) 0x00, "Success.");
            put((byte) 0x01, "Port parameter error.");
            put((byte) 0x02, "Frequency parameter error.");
            put((byte) 0x03, "Power parameter error.");
            put((byte) 0x04, "Other error.");
        }};
        // Only a reply of exactly one byte is decoded. An empty or longer reply leaves the return
        // code as it was.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (dicErrorMsg.containsKey(cData[0])) {
                setRtMsg(dicErrorMsg.get(cData[0]));
            }
        }
    }
}
