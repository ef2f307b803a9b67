/*
 * Sends an RSSI calibration standard value for msgType with mt_8_11 "0101" and msgId 0x8 as one
 * signed 16-bit field. The byte-array constructor decodes it, pack encodes it, and ackUnpack reads
 * the one-byte return code.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

public class MsgTestSetRssiCalibration extends Message {
    private short standardValue;

    public short getStandardValue() {
        return standardValue;
    }

    public void setStandardValue(short standardValue) {
        this.standardValue = standardValue;
    }

    public MsgTestSetRssiCalibration() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0101";
            this.msgType.msgId = 0x8;
            this.dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public MsgTestSetRssiCalibration(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buffer = BitBuffer.wrap(data);
                buffer.position(0); //Set the position to the read buffer.

                // The cast keeps the low 16 bits as a signed short, so a field of 0xFF9C gives
                // -100 rather than 65436.
                this.standardValue = (short) buffer.getInt(16);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void pack(){
        BitBuffer buffer = BitBuffer.allocateDynamic();
        // The short widens to int with its sign kept before 16 bits are written, matching the
        // signed read in the constructor.
        buffer.putInt(this.standardValue, 16);

        this.cData = buffer.asByteArray();
        this.dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
            put((byte) 0x00, "Success.");
            put((byte) 0x01, "Other error.");
        }};

        // Only a reply of exactly one byte is decoded; other lengths leave the return code unset.
        if (cData != null && cData.length == 1) {
            this.setRtCode(cData[0]);

            if (dicErrorMsg.containsKey(cData[0])) {
                this.setRtMsg(dicErrorMsg.get(cData[0]));
            }
        }
    }
}
