/*
 * Builds and parses the payload of a message with msgId 75 and type code "0001". The request is
 * one rwType byte followed by optional id/value byte pairs, and the reply is one return-code byte
 * followed by the same pairs. Id 0x01 is the only pair handled, and it carries the on/off byte.
 * The byte-array constructor and ackUnpack fill fields from bytes, while pack and ackPack rebuild
 * cData and set dataLen from its length.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

public class MsgAppWatchDog extends Message {

    public int getRwType() {
        return this.rwType;
    }

    public void setRwType(int rwType) {
        this.rwType = rwType;
    }

    private int rwType;

    //on_off 空数据时不设置 -----------8
    public int getOnOff() {
        return this.onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    /**
     * Integer.MAX_VALUE marks on/off as absent, so pack and ackPack skip the 0x01 pair; any other
     * value, including 0, is written.
     */
    private int onOff = Integer.MAX_VALUE;

    public MsgAppWatchDog() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 75;
            this.dataLen = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Reads the first byte as rwType, then reads id bytes until the bit position reaches the array
     * end. Example: {0x00, 0x01, 0x01} gives rwType 0 and onOff 1. An exception ends parsing
     * silently and keeps the fields already read.
     */
    public MsgAppWatchDog(byte[] cData) {
        this();
        try {
            if (cData != null && cData.length > 0) {
                BitBuffer buff = BitBuffer.wrap(cData);
                buff.position(0);
                rwType = buff.getIntUnsigned(8);
                byte pId;
                while (buff.position() / 8 < cData.length) {
                    pId = buff.getByte();
                    switch (pId) {
                        case 0x01:
                            onOff = buff.getIntUnsigned(8);
                            break;

                        // An unknown id consumes only its own byte, so a value byte after it is
                        // read as the next id.
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void pack() {
        BitBuffer buff = BitBuffer.allocateDynamic();
        buff.putLong(rwType, 8);
//on_off 空数据时不设置 -----------8
        if (Integer.MAX_VALUE != onOff) {
            buff.putInt(0x01, 8);
            buff.put(onOff, 8);
        }
        cData = buff.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackPack() {
        try {
            BitBuffer buff = BitBuffer.allocateDynamic();

            buff.putLong(getRtCode(), 8);
            //on_off 空数据时不设置 -----------8
            if (Integer.MAX_VALUE != onOff) {
                buff.putInt(0x01, 8);//参数id
                buff.putInt(onOff, 8);
            }

            cData = buff.asByteArray();
            dataLen = cData.length;
        } catch (Exception e) {
        }
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
            {
                put((byte) 0x00, "Success.");
                put((byte) 0x01, "parameter error .");
            }
        };
        // A one-byte reply holds only the return code; a code missing from the table leaves the
        // message text unchanged.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (dicErrorMsg.containsKey(cData[0])) {
                setRtMsg(dicErrorMsg.get(cData[0]));
            }
        } else {
            // Longer replies read the code as an unsigned byte cast back to byte, then parse
            // id/value pairs the same way as the request constructor.
            BitBuffer buff = BitBuffer.wrap(cData);
            buff.position(0);
            setRtCode((byte) buff.getIntUnsigned(8));
            if (dicErrorMsg.containsKey(getRtCode())) {
                setRtMsg(dicErrorMsg.get(getRtCode()));
            }
            byte pId;
            while (buff.position() / 8 < cData.length) {
                pId = buff.getByte();
                switch (pId) {
                    case 0x01:
                        onOff = buff.getIntUnsigned(8);
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
