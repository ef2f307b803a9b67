/*
 * Reads or writes a single on/off setting with msgId 0x49. The request is an rwType byte followed
 * by an optional pair: pid 0x01 plus one onOff byte. The reply swaps the rwType byte for the
 * result code and may carry the same pair. An onOff left at Integer.MAX_VALUE is treated as unset
 * and omitted.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

public  class MsgAppNxpAntennaLed extends Message{
    /**
     * Defaults to 0 and is always sent as the first request byte, unlike onOff.
     */
    private int rwType;
    /**
     * Integer.MAX_VALUE is the unset marker that pack and ackPack check.
     */
    private int onOff=Integer.MAX_VALUE;//0:off;1:on
    public MsgAppNxpAntennaLed() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 0x49;
            this.dataLen=0;
        } catch (Exception e) {}
    }

    public int getRwType() {
        return rwType;
    }

    public void setRwType(int rwType) {
        this.rwType = rwType;
    }
    /**
     * 开关，0：关闭；1：开启
     * @return
     */
    public int getOnOff() {
        return onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    public MsgAppNxpAntennaLed(byte[]  data) {
        this();
        try {
            if( data!=null&&  data.length>0){
                BitBuffer bitBuffer = BitBuffer.wrap(data);
                bitBuffer.position(0);
                this.rwType=bitBuffer.getIntUnsigned( 8);
                // Loops while position()/8 is below the byte length. An unknown pid consumes only
                // its own byte, and any exception while reading is swallowed, keeping what was
                // parsed.
                while (bitBuffer.position() / 8 < data.length) {
                    byte pid = bitBuffer.getByte() ;
                    switch (pid) {
                        case 0x01:
                            this.onOff = bitBuffer.getIntUnsigned(8 );
                            break;
                    }
                }
            }
        }
        catch (Exception e) {}
    }
    @Override
    public void pack(){
        BitBuffer bitBufferc= BitBuffer.allocateDynamic();
        // Example: rwType 1 with onOff 1 packs to {0x01, 0x01, 0x01}, three bytes. With onOff
        // unset, only the single rwType byte is sent.
        bitBufferc.putLong( this.rwType, 8);
        if (Integer.MAX_VALUE!=this.onOff) {
            bitBufferc.putInt( 0x01, 8);
            bitBufferc.put(this.onOff, 8);
        }
        this.cData=bitBufferc.asByteArray();
        this.dataLen=this.cData.length;
    }
    @Override
    public void ackPack(){
        try {
            BitBuffer bitBufferc= BitBuffer.allocateDynamic();
            bitBufferc.putLong( getRtCode(), 8);
            if (Integer.MAX_VALUE!=this.onOff) {
                bitBufferc.putInt(0x01, 8);
                bitBufferc.putInt(this.onOff, 8);
            }
            this.cData=bitBufferc.asByteArray();
            this.dataLen=this.cData.length;
        } catch (Exception e) {}

    }

    @Override
    public void ackUnpack(){
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
            {
                put((byte) 0, "Success.");
                put((byte) 1, "parameter error .");
            }
        };
        // A one-byte reply holds just the result code, and codes outside the table leave rtMsg
        // unchanged.
        if (this.cData!=null&&this.cData.length == 1) {
            setRtCode( this.cData[0]);
            if (dicErrorMsg.containsKey(this.cData[0])) {
                setRtMsg(dicErrorMsg.get(this.cData[0]));
            }
        }
        else{
            // A longer reply is the result code followed by pairs, so {0x00, 0x01, 0x00} gives
            // rtCode 0 and onOff 0.
            BitBuffer bitBuffer = BitBuffer.wrap(this.cData);
            bitBuffer.position(0);
            setRtCode((byte) bitBuffer.getIntUnsigned( 8));
            if (dicErrorMsg.containsKey(getRtCode())) {
                setRtMsg(dicErrorMsg.get(getRtCode()));
            }
            while (bitBuffer.position() / 8 < this.cData.length) {
                byte pid = bitBuffer.getByte() ;
                switch (pid) {
                    case 0x01:
                        this.onOff = bitBuffer.getIntUnsigned(8 );
                        break;
                }
            }
        }
    }
}
