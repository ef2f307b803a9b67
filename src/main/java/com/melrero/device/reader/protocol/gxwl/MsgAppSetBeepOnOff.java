/*
 * Sends one onOff byte under msgId 0x1E and decodes the one-byte result code of the reply. The
 * byte-array constructor reads that same byte back into onOff.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

//设置蜂鸣器开关；
public  class MsgAppSetBeepOnOff extends Message{
    private int onOff;
    public int getOnOff() {
        return onOff;
    }
    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }
    public MsgAppSetBeepOnOff() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 0x1E;
            this.dataLen=0;
        } catch (Exception e) {}
    }
    public MsgAppSetBeepOnOff(byte[]  data) {
        this();
        try {
            if( data!=null&&  data.length>0){
                BitBuffer bitBuffer = BitBuffer.wrap(data);
                bitBuffer.position(0);
                // Only the first byte is read and extra bytes are ignored. onOff keeps its default
                // 0 when data is null or empty.
                this.onOff = bitBuffer.getIntUnsigned(8 );
            }
        }
        catch (Exception e) {}
    }
    @Override
    public void pack(){
        BitBuffer bitBufferc= BitBuffer.allocateDynamic();
        // The payload is always one byte, so dataLen becomes 1.
        bitBufferc.putInt(this.onOff,8);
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
        // A reply of any other length is skipped. An unknown code sets rtCode but leaves rtMsg as
        // it was.
        if (this.cData!=null&&this.cData.length == 1) {
            setRtCode( this.cData[0]);
            if (dicErrorMsg.containsKey(this.cData[0])) {
                setRtMsg(dicErrorMsg.get(this.cData[0]));
            }
        }
    }
}
