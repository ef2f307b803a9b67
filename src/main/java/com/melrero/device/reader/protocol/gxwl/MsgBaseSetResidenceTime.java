/*
 * Carries up to two optional 16-bit time parameters for message id 0xe0. Each is encoded as an
 * id-tagged field: id 0x01 for maxTime and id 0x02 for minTime. The parsing constructor reads such
 * a payload back into the fields. pack writes only the fields that were set, and ackUnpack turns a
 * one-byte reply into a return code and message.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

public class MsgBaseSetResidenceTime extends Message {
    // Integer.MAX_VALUE marks a parameter as not set; unset parameters are not packed
    private int maxTime = Integer.MAX_VALUE;
    private int minTime = Integer.MAX_VALUE;

    public MsgBaseSetResidenceTime() {
        try {
            msgType = new Message.MsgType();
            msgType.mt_8_11 = "0010";

            msgType.msgId = (byte)0xe0;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public int getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(int maxTime) {
        this.maxTime = maxTime;
    }

    public int getMinTime() {
        return minTime;
    }

    public void setMinTime(int minTime) {
        this.minTime = minTime;
    }

    /**
     * Reads tagged fields until the position passes the last byte. The position is counted in
     * bits, so dividing it by 8 gives the number of bytes already consumed.
     */
    public MsgBaseSetResidenceTime(byte[] data) {
        this();

        try {
            if (data != null && data.length > 0) {
                BitBuffer bbData = BitBuffer.wrap(data);

                bbData.position(0);
                while ((bbData.position() / 8) < data.length) {
                    byte pid = bbData.getByte();
                    // An unrecognised id consumes only its own byte, so the byte after it is read
                    // as the next id.
                    switch (pid) {
                        case 0x01:
                            maxTime = bbData.getIntUnsigned(16);
                            break;
                        case 0x02:
                            minTime = bbData.getIntUnsigned(16);
                            break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void pack() {
        // Example: maxTime 30 with minTime unset gives three bytes, 0x01 and then 30 in 16 bits.
        // Setting both gives six bytes, with the maxTime field first.
        BitBuffer bbData = BitBuffer.allocateDynamic();

        if (Integer.MAX_VALUE != maxTime) {
            bbData.putInt(0x01, 8);
            bbData.put(maxTime, 16);
        }
        if (Integer.MAX_VALUE != minTime) {
            bbData.putInt(0x02, 8);
            bbData.put(minTime, 16);
        }

        cData = bbData.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
            put((byte)0, "Success.");
            put((byte)1, "Parameter reader is not supported.");
            put((byte)2, "Save failure.");
        }};

        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (dicErrorMsg.containsKey(cData[0])) {
                setRtMsg(dicErrorMsg.get(cData[0]));
            }
        }
    }
}
