/*
 * Models a gain read/write request and its reply for msgType with mt_8_11 "0101" and msgId 0x16.
 * The byte-array constructor decodes a received payload into rwType and an optional writeData.
 * ackUnpack decodes the reply held in cData into the return code, its text and readData.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

public class MsgTestR2000GainSet extends Message {
    private int rwType;
    private int writeData = 0;
    private int readData;

    public MsgTestR2000GainSet() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0101";
            this.msgType.msgId = 0x16;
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

    public MsgTestR2000GainSet(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buffer = BitBuffer.wrap(data);
                buffer.position(0); //Set the position to the read buffer.

                // The first byte is rwType, read unsigned; every byte after it is parsed as a
                // one-byte parameter id followed by that id's value.
                this.rwType = buffer.getIntUnsigned(8);

                while (buffer.position() / 8 < data.length) {
                    byte pid = buffer.getByte();
                    switch (pid) {
                        // Id 0x01 carries a 16-bit unsigned writeData; any other id consumes only
                        // its own byte, so the following byte is read as a new id.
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

            // Only a reply of exactly 4 bytes carries data: the return code, one skipped byte,
            // then a 16-bit readData, e.g. 0x1234 gives 4660. Shorter or longer replies leave
            // readData as it was.
            if(cData.length == 4){
                BitBuffer buffer = BitBuffer.wrap(cData);
                buffer.position(8);
                buffer.getIntUnsigned(8);
                this.readData = buffer.getIntUnsigned(16);
            }
        }
    }
}
