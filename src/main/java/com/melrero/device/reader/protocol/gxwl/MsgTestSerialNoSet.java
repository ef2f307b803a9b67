/*
 * Writes the device serial number as a 16-bit byte count followed by ASCII text and decodes the
 * one-byte result. pack and the byte-array constructor use the same length-prefixed layout.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * 设置序列号. 请求: 长度(16) | 序列号(ASCII). 回复: 1 字节结果.
 */
public class MsgTestSerialNoSet extends Message {
    private String serialNo;

    public MsgTestSerialNoSet() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            msgType.msgId = 0x10;
            dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public MsgTestSerialNoSet(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buffer = BitBuffer.wrap(data);
                // The count is read before the text and sizes the array. A count that runs past
                // the end makes the read throw, which the catch drops, leaving serialNo null.
                serialNo = new String(buffer.get(new byte[buffer.getIntUnsigned(16)]), StandardCharsets.US_ASCII);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void pack() {
        // A null serial number is sent as length 0 with no text. US_ASCII encoding replaces
        // characters outside ASCII with '?', so the count is taken from the encoded bytes, not the
        // string.
        byte[] bt = serialNo == null ? new byte[0] : serialNo.getBytes(StandardCharsets.US_ASCII);
        BitBuffer buffer = BitBuffer.allocateDynamic();
        buffer.putInt(bt.length, 16);
        buffer.put(bt);
        cData = buffer.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
            put((byte) 0x00, "Success.");
            put((byte) 0x01, "Other error.");
        }};
        // Any reply that is not exactly one byte is ignored; 0 and 1 map to text.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (dicErrorMsg.containsKey(cData[0])) {
                setRtMsg(dicErrorMsg.get(cData[0]));
            }
        }
    }
}
