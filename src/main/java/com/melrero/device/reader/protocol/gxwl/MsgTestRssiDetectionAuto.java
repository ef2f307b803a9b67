/*
 * Carries the settings for an automatic RSSI detection run for msgType with mt_8_11 "0101" and
 * msgId 0xa: an antenna number, a start and an end frequency, and a mode. The byte-array
 * constructor and pack share one 9-byte layout, so values that fit their field widths decode back
 * unchanged. ackUnpack extracts only the return code and its text.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.HashMap;

public class MsgTestRssiDetectionAuto extends Message {
    private long antennaNum;
    private int freqStart;
    private int freqEnd;
    private int mode;

    public long getAntennaNum() {
        return antennaNum;
    }

    public void setAntennaNum(long antennaNum) {
        this.antennaNum = antennaNum;
    }

    public int getFreqStart() {
        return freqStart;
    }

    public void setFreqStart(int freqStart) {
        this.freqStart = freqStart;
    }

    public int getFreqEnd() {
        return freqEnd;
    }

    public void setFreqEnd(int freqEnd) {
        this.freqEnd = freqEnd;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public MsgTestRssiDetectionAuto() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0101";
            this.msgType.msgId = 0xa;
            this.dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public MsgTestRssiDetectionAuto(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buffer = BitBuffer.wrap(data);
                buffer.position(0); //Set the position to the read buffer.

                // The layout is antennaNum in 4 bytes, freqStart in 2, freqEnd in 2 and mode in 1,
                // all unsigned, for 9 bytes in total; a freqStart of 920 occupies its two bytes.
                this.antennaNum = buffer.getLongUnsigned(32);
                this.freqStart = buffer.getIntUnsigned(16);
                this.freqEnd = buffer.getIntUnsigned(16);
                this.mode = buffer.getIntUnsigned(8);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void pack(){
        BitBuffer buffer = BitBuffer.allocateDynamic();
        // The order and widths here must stay in step with the constructor. Values wider than
        // their field, such as freqStart above 65535 or mode above 255, do not fit in the bits
        // written.
        buffer.putLong(this.antennaNum, 32);
        buffer.putInt(this.freqStart, 16);
        buffer.putInt(this.freqEnd, 16);
        buffer.putInt(this.mode, 8);

        this.cData = buffer.asByteArray();
        this.dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        HashMap<Byte, String> dicErrorMsg = new HashMap<Byte, String>() {{
            put((byte) 0x00, "Success.");
            put((byte) 0x01, "Frequency parameter reader is not supported.");
            put((byte) 0x02, "Port parameter reader is not supported.");
            put((byte) 0x03, "Lock failure.");
            put((byte) 0x04, "Other error.");
        }};

        // The reply carries only a return code; a code missing from the table still sets rtCode
        // but leaves rtMsg untouched.
        if (cData != null && cData.length > 0) {
            BitBuffer buffer = BitBuffer.wrap(cData);
            this.setRtCode(buffer.getByte());

            if (dicErrorMsg.containsKey(this.getRtCode())) {
                this.setRtMsg(dicErrorMsg.get(this.getRtCode()));
            }
        }
    }
}
