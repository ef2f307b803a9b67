/*
 * Models a register read/write request and its reply for msgType with mt_8_11 "0101" and msgId
 * 0x15. The byte-array constructor decodes rwType, a 16-bit start and an optional writeData.
 * ackUnpack decodes the reply in cData into the return code, its text and, for a 4-byte reply,
 * readData.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

public class MsgTestR2000RegisterRW extends Message {
    private int rwType;
    private int start;
    private int writeData = 0;
    private int readData;

    public MsgTestR2000RegisterRW() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0101";
            this.msgType.msgId = 0x15;
            this.dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public int getRwType() {
        return rwType;
    }

    public void setRwType(int rwType) {
        this.rwType = rwType;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getWriteData() {
        return writeData;
    }

    public void setWriteData(int writeData) {
        this.writeData = writeData;
    }

    public int getReadData() {
        return readData;
    }

    public void setReadData(int readData) {
        this.readData = readData;
    }

    public MsgTestR2000RegisterRW(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buffer = BitBuffer.wrap(data);
                buffer.position(0); //Set the position to the read buffer.

                this.rwType = buffer.getIntUnsigned(8);
                // The fixed header is three bytes: rwType in 8 bits, then start as a 16-bit
                // unsigned value, so parameters begin at the fourth byte.
                this.start = buffer.getIntUnsigned(16);

                // position() counts bits, hence the division by 8; the loop runs while whole bytes
                // remain.
                while (buffer.position() / 8 < data.length) {
                    byte pid = buffer.getByte();
                    switch (pid) {
                        // Id 0x01 is followed by a 16-bit unsigned writeData, and an unknown id
                        // consumes just its own byte. Any exception during decoding is swallowed
                        // by the catch, keeping the fields decoded before it.
                        case 0x01:
                            this.writeData = buffer.getIntUnsigned(16);
                            break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
            put((byte) 0x00, "Success.");
            put((byte) 0x01, "Other error.");
        }};

        if (cData != null && cData.length >= 1) {
            this.setRtCode(cData[0]);

            if (dicErrorMsg.containsKey(cData[0])) {
                this.setRtMsg(dicErrorMsg.get(cData[0]));
            }

            // Byte 1 is skipped and bytes 2 and 3 become readData as an unsigned value in 0 to
            // 65535; replies of any other length leave readData unchanged.
            if(cData.length == 4){
                BitBuffer buffer = BitBuffer.wrap(cData);
                buffer.position(8);
                buffer.getIntUnsigned(8);
                this.readData = buffer.getIntUnsigned(16);
            }
        }
    }
}
