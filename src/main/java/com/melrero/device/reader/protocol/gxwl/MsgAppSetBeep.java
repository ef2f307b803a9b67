/*
 * Sends two one-byte settings, onOff then beepType, under msgId 0x1F, and decodes a one-byte
 * result code. Both fields default to 0 and are always written, because the layout has no tags to
 * mark a field as absent.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

//设置蜂鸣器响；
public  class MsgAppSetBeep extends Message{
    private int onOff;
    private int beepType;

    /**
     * 0:关闭；1:开启；
     * @return
     */
    public int getOnOff() {
        return onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    /**
     * 蜂鸣器响模式，0:short;1:long;2:middle;
     * @return
     */
    public int getBeepType() {
        return beepType;
    }

    public void setBeepType(int beepType) {
        this.beepType = beepType;
    }

    public MsgAppSetBeep() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 0x1F;
            this.dataLen=0;
        } catch (Exception e) {}
    }
    public MsgAppSetBeep(byte[]  data) {
        this();
        try {
            if( data!=null&&  data.length>0){
                BitBuffer bitBuffer = BitBuffer.wrap(data);
                bitBuffer.position(0);
                // Reads the two bytes in the order pack writes them. If the second read fails, the
                // exception is swallowed with onOff already set and beepType left at 0.
                this.onOff = bitBuffer.getIntUnsigned(8 );
                this.beepType = bitBuffer.getIntUnsigned(8 );
            }
        }
        catch (Exception e) {}
    }
    @Override
    public void pack(){
        BitBuffer bitBufferc= BitBuffer.allocateDynamic();
        // Example: onOff 1 and beepType 2 pack to {0x01, 0x02}, so dataLen is 2.
        bitBufferc.putInt(this.onOff,8);
        bitBufferc.putInt(this.beepType,8);
        this.cData=bitBufferc.asByteArray();
        this.dataLen=this.cData.length;
    }

    @Override
    public void ackUnpack(){
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
            {
                put((byte) 0, "Success.");
                put((byte) 1, "Other error.");
            }
        };
        // Any reply that is not exactly one byte leaves rtCode and rtMsg unchanged.
        if (this.cData!=null&&this.cData.length == 1) {
            setRtCode( this.cData[0]);
            if (dicErrorMsg.containsKey(this.cData[0])) {
                setRtMsg(dicErrorMsg.get(this.cData[0]));
            }
        }
    }
}
