/*
 * Encodes and decodes message id 0x1a. Its payload is a fixed header (32-bit antennaEnable, 8-bit
 * rwType, 16-bit start, 16-bit auth) followed by an id-tagged 16-bit write value. The parsing
 * constructor and pack use the same layout, so a packed payload parses back to the same fields for
 * values that fit their widths. ackUnpack reads a status byte and, for a four-byte reply, stores
 * the 16-bit value that follows in readData.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

public class MsgBaseSuperRW extends Message {
    /**
     * Read and written as an unsigned 32-bit value, which is why it is a long rather than an int.
     */
    private long antennaEnable;
    private int rwType;
    private int start;
    private int auth;
    /**
     * Starts at 0, so pack sends a zero write value under id 0x01 when none was set.
     */
    private int writeData = 0;
    private int readData;

    public MsgBaseSuperRW() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";

            msgType.msgId = 0x1a;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public long getAntennaEnable() {
        return antennaEnable;
    }

    public void setAntennaEnable(long antennaEnable) {
        this.antennaEnable = antennaEnable;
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

    public int getAuth() {
        return auth;
    }

    public void setAuth(int auth) {
        this.auth = auth;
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

    public MsgBaseSuperRW(byte[] data) {
        this();

        try {
            if (data != null && data.length > 0) {
                BitBuffer bbData = BitBuffer.wrap(data);

                bbData.position(0);
                antennaEnable = bbData.getLongUnsigned(32);
                rwType = bbData.getIntUnsigned(8);
                start = bbData.getIntUnsigned(16);
                auth = bbData.getIntUnsigned(16);

                // After the 9-byte header only id 0x01 is recognised, and the position is counted
                // in bits.
                while ((bbData.position() / 8) < data.length) {
                    byte pid = bbData.getByte();
                    switch (pid) {
                        case 0x01:
                            writeData = bbData.getIntUnsigned(16);
                            break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bbData = BitBuffer.allocateDynamic();

        // The fixed header the parsing constructor reads, then id 0x01 with the 16-bit write data.
        bbData.putLong(antennaEnable, 32);
        bbData.putInt(rwType, 8);
        bbData.putInt(start, 16);
        bbData.putInt(auth, 16);
        // Example: the header takes 4+1+2+2 = 9 bytes and the tagged write value takes 3 more, so
        // cData comes to 12 bytes.
        bbData.putInt(0x01, 8);
        bbData.putInt(writeData, 16);

        cData = bbData.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
            put((byte)0, "Success.");
            put((byte)1, "Port parameter reader is not supported.");
            put((byte)2, "Power parameter reader is not supported.");
            put((byte)3, "Save failure.");
        }};

        if(cData != null && cData.length >= 1){
            setRtCode(cData[0]);
            if (dicErrorMsg.containsKey(cData[0])) {
                setRtMsg(dicErrorMsg.get(cData[0]));
            }

            // A four-byte reply holds the status, the echoed type and a 16-bit value. Replies of
            // any other length set only the return code.
            if(cData.length == 4){
                BitBuffer bbData = BitBuffer.wrap(cData);

                // Position 8 is in bits, which skips the status byte already handled above.
                bbData.position(8);
                // skip the echoed read/write type byte
                bbData.getIntUnsigned(8);
                readData = bbData.getIntUnsigned(16);
            }
        }
    }
}
