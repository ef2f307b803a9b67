/*
 * Builds and parses the payload of a message with msgId 74 and type code "0001", carrying one
 * optional on/off setting. The request starts with an rwType byte and the reply with a return-code
 * byte, and each may be followed by id/value byte pairs. Id 0x01 is the only one recognised. onOff
 * holds Integer.MAX_VALUE until it is set or parsed, and the two pack methods emit the pair only
 * when it differs from that mark. Both pack methods overwrite cData and set dataLen to its length.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

public class MsgAppWifiRoamingDetection extends Message {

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
     * The Integer.MAX_VALUE sentinel means no on/off value, so a packed payload is then the single
     * leading byte.
     */
    private int onOff = Integer.MAX_VALUE;

    public MsgAppWifiRoamingDetection() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 74;
            this.dataLen = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Parses rwType from byte 0, then scans id/value pairs while whole bytes remain. For example,
     * {0x01, 0x01, 0x00} gives rwType 1 and onOff 0. Any exception is swallowed, leaving the
     * earlier fields set.
     */
    public MsgAppWifiRoamingDetection(byte[] cData) {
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

                        // Only the id byte is consumed here, so whatever follows is treated as
                        // another id.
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

            // The reply starts with the return code in place of rwType, using the same single-byte
            // width.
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
        // When exactly one byte arrives, it is taken as the return code with no parameters after
        // it.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (dicErrorMsg.containsKey(cData[0])) {
                setRtMsg(dicErrorMsg.get(cData[0]));
            }
        } else {
            BitBuffer buff = BitBuffer.wrap(cData);
            buff.position(0);
            setRtCode((byte) buff.getIntUnsigned(8));
            if (dicErrorMsg.containsKey(getRtCode())) {
                setRtMsg(dicErrorMsg.get(getRtCode()));
            }
            byte pId;
            // The position is in bits, so dividing by 8 compares whole bytes read against the
            // payload length.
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
