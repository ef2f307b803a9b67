/*
 * Sends a one-byte gpoIndex followed by a 16-bit keepTime under msgId 0x23, at fixed positions
 * with no tag bytes. The byte-array constructor reads the same layout, and ackUnpack decodes a
 * one-byte result code.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

public  class MsgAppSetAlarmPerform extends Message{
    private int gpoIndex;
    private int keepTime;

    public int getGpoIndex() {
        return gpoIndex;
    }

    public void setGpoIndex(int gpoIndex) {
        this.gpoIndex = gpoIndex;
    }

    /**
     * Second
     * @return
     */
    public int getKeepTime() {
        return keepTime;
    }

    public void setKeepTime(int keepTime) {
        this.keepTime = keepTime;
    }

    public MsgAppSetAlarmPerform() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 0x23;
            this.dataLen=0;
        } catch (Exception e) {}
    }
    public MsgAppSetAlarmPerform(byte[]  data) {
        this();
        try {
            if( data!=null&&  data.length>0){
                BitBuffer bitBuffer = BitBuffer.wrap(data);
                bitBuffer.position(0);
                // If the second read fails, the exception is swallowed, with gpoIndex possibly
                // already set and keepTime left at 0.
                gpoIndex = bitBuffer.getIntUnsigned(8 );
                keepTime=bitBuffer.getIntUnsigned(16 );
            }
        }
        catch (Exception e) {}
    }
    @Override
    public void pack(){
        // Example: gpoIndex 2 and keepTime 10 pack to three bytes, one for the index and two for
        // the time, so dataLen is 3.
        BitBuffer bitBufferc= BitBuffer.allocateDynamic();
        bitBufferc.putInt(this.gpoIndex, 8);
        bitBufferc.putInt(this.keepTime, 16);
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
        // Only one-byte replies are decoded. A code outside the table still sets rtCode but leaves
        // rtMsg untouched.
        if (this.cData!=null&&this.cData.length == 1) {
            setRtCode( this.cData[0]);
            if (dicErrorMsg.containsKey(this.cData[0])) {
                setRtMsg(dicErrorMsg.get(this.cData[0]));
            }
        }
    }
}
