/*
 * Encodes and decodes the residence-time exchange (message id 0xe1, group "0010"). Its payload is
 * a sequence of parameters, each a one-byte id followed by a 16-bit unsigned value: id 1 is
 * maxTime and id 2 is minTime. The byte[] constructor and ackUnpack read this layout, and ackPack
 * writes it.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

public class MsgBaseGetResidenceTime extends Message {
    /**
     * Integer.MAX_VALUE marks a field as unset, so ackPack leaves it out; a decoded 16-bit value
     * never reaches this value.
     */
    private int maxTime = Integer.MAX_VALUE;
    private int minTime = Integer.MAX_VALUE;

    public MsgBaseGetResidenceTime() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0010";
            this.msgType.msgId = (byte) 0xe1;
            this.dataLen = 0;
        }catch (Exception e) {}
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

    public  MsgBaseGetResidenceTime(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                bb.position(0);
                // position counts bits, so dividing by 8 compares it with the byte length. Each
                // read advances it; for example, bytes 01 00 64 02 00 0A give maxTime 100 and
                // minTime 10 after six bytes.
                while (bb.position() / 8 < data.length) {
                    byte pid = bb.getByte();
                    switch (pid) {
                        case 1:
                            this.maxTime = bb.getIntUnsigned(16);
                            break;
                        case 2:
                            this.minTime = bb.getIntUnsigned(16);
                            break;
                    }
                }
            }
        }catch (Exception e) {}
    }

    @Override
    public void pack() {

    }

    @Override
    public void ackPack() {
        try {
            BitBuffer bb = BitBuffer.allocateDynamic();

            // Only set fields are written, so with maxTime 100 and minTime unset cData becomes 01
            // 00 64 and dataLen is 3.
            if (Integer.MAX_VALUE != maxTime) {
                bb.putInt(1, 8);
                bb.put(maxTime, 16);
            }
            if (Integer.MAX_VALUE != minTime) {
                bb.putInt(2, 8);
                bb.put(minTime, 16);
            }
            this.cData = bb.asByteArray();
            this.dataLen = this.cData.length;
        }catch (Exception e) {}
    }

    @Override
    public void ackUnpack() {
        if (this.cData != null && this.cData.length > 0) {
            BitBuffer bb = BitBuffer.wrap(this.cData);
            bb.position(0);
            while (bb.position() / 8 < this.cData.length) {
                byte pid = bb.getByte();
                switch (pid) {
                    case 1:
                        this.maxTime = bb.getIntUnsigned(16);
                        break;
                    case 2:
                        this.minTime = bb.getIntUnsigned(16);
                        break;
                }
            }
            // Return code 0 is set only once a non-empty reply has been walked to its end.
            this.setRtCode((byte) 0x00);
        }
    }
}
