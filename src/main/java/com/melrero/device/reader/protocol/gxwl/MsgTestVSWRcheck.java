/*
 * Runs a standing-wave check for one antenna field at one channel index and decodes the result
 * code and the measured ratio. The request is a 32-bit antenna field and an 8-bit channel index.
 * The reply is a result byte followed by the ratio times 100.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 发射通道驻波检测. 请求: 天线(32) | 频点序号(8). 回复: 结果(8) | 驻波比 x100 (16).
 */
public class MsgTestVSWRcheck extends Message {
    private long antennaNum;
    private int freqCursor;
    private int vswr;

    public MsgTestVSWRcheck() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            msgType.msgId = 0x05;
            dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public MsgTestVSWRcheck(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buffer = BitBuffer.wrap(data);
                antennaNum = buffer.getLongUnsigned(32);
                freqCursor = buffer.getIntUnsigned(8);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void pack() {
        BitBuffer buffer = BitBuffer.allocateDynamic();
        buffer.putLong(antennaNum, 32);
        buffer.putInt(freqCursor, 8);
        cData = buffer.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
            put((byte) 0x00, "Success.");
            put((byte) 0x01, "Frequency parameter error.");
            put((byte) 0x02, "Port parameter error.");
            put((byte) 0x03, "Other error.");
        }};
        if (cData != null && cData.length > 0) {
            setRtCode(cData[0]);
            if (dicErrorMsg.containsKey(cData[0])) {
                setRtMsg(dicErrorMsg.get(cData[0]));
            }
            // A one-byte reply still sets the code and text but leaves vswr at its previous value.
            if (cData.length >= 3) {
                BitBuffer buffer = BitBuffer.wrap(cData);
                buffer.position(8);
                // position(8) is in bits and skips the result byte. The ratio is kept as sent,
                // scaled by 100, so 150 stands for 1.50.
                vswr = buffer.getIntUnsigned(16);
            }
        }
    }
}
