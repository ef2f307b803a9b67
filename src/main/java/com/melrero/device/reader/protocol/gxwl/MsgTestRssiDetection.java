/*
 * Builds an RSSI detection request for msgType with mt_8_11 "0101" and msgId 0x7, and decodes its
 * reply. On the way out, pack writes antennaNum and freqCursor; on the way in, ackUnpack reads the
 * return code and, in a reply of at least 6 bytes, freq and rssi. The byte-array constructor
 * accepts either layout and tells them apart by length alone.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.HashMap;

public class MsgTestRssiDetection extends Message {
    /**
     * The fields are boxed so that unset values stay null; pack needs antennaNum and freqCursor
     * set, because longValue() and byteValue() on null throw NullPointerException outside any
     * catch.
     */
    private Long freq;
    private Byte rssi;
    private Long antennaNum;
    private Byte freqCursor;

    public Long getAntennaNum() {
        return antennaNum;
    }

    public void setAntennaNum(Long antennaNum) {
        this.antennaNum = antennaNum;
    }

    public Byte getFreqCursor() {
        return freqCursor;
    }

    public void setFreqCursor(Byte freqCursor) {
        this.freqCursor = freqCursor;
    }

    public Long getFreq() {
        return freq;
    }

    public void setFreq(Long freq) {
        this.freq = freq;
    }

    public Byte getRssi() {
        return rssi;
    }

    public void setRssi(Byte rssi) {
        this.rssi = rssi;
    }

    public MsgTestRssiDetection() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0101";
            this.msgType.msgId = 0x7;
            this.dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public MsgTestRssiDetection(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buffer = BitBuffer.wrap(data);
                buffer.position(0); //Set the position to the read buffer.

                // Six bytes is the result layout: freq as 4 unsigned bytes, then a signed rssi
                // byte. Any other length is read as the request layout: antennaNum as a signed
                // 32-bit value, then freqCursor as one byte.
                if (data.length == 6) {
                    this.freq = buffer.getLongUnsigned(32);
                    this.rssi = buffer.getByte();
                }else {
                    this.antennaNum = buffer.getLong(32);
                    this.freqCursor = buffer.getByteUnsigned(8);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void pack(){
        BitBuffer buffer = BitBuffer.allocateDynamic();
        // The request is 5 bytes, antennaNum in 32 bits then freqCursor in 8, in the same order
        // the constructor reads them.
        buffer.putLong(this.antennaNum.longValue(), 32);
        buffer.putByte(this.freqCursor.byteValue(),8);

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

        if (cData != null && cData.length > 0) {
            BitBuffer buffer = BitBuffer.wrap(cData);
            // The return code comes first; freq and rssi follow it only in a 6-byte reply, an
            // error reply carries the code alone.
            this.setRtCode(buffer.getByte());

            if (dicErrorMsg.containsKey(this.getRtCode())) {
                this.setRtMsg(dicErrorMsg.get(this.getRtCode()));
            }

            // rssi is kept signed, so a wire byte of 0xC4 reads as -60 rather than 196.
            if (cData.length >= 6) {
                this.freq = buffer.getLongUnsigned(32);
                this.rssi = buffer.getByte();
            }
        }
    }
}
