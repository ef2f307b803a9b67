/*
 * Carries a 32-bit checkCode in the msgId 0x14 request and a bare result code in the reply. The
 * byte-array constructor reads checkCode back from the first four bytes and pack writes it.
 * ackPack and ackUnpack deal only with the single result byte.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

//恢复默认设置；
public  class MsgAppRestoreDefault extends Message{
    private long checkCode;

    public long getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(long checkCode) {
        this.checkCode = checkCode;
    }
    public MsgAppRestoreDefault() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 0x14;
            this.dataLen=0;
        } catch (Exception e) {}
    }
    public MsgAppRestoreDefault(byte[]  data) {
        this();
        try {
            if( data!=null&&  data.length>0){
                BitBuffer bitBuffer = BitBuffer.wrap(data);
                bitBuffer.position(0);
                // Bytes beyond the first four are ignored. If reading fails, the exception is
                // swallowed and checkCode stays 0.
                this.checkCode = bitBuffer.getLongUnsigned(32 );
            }
        }
        catch (Exception e) {}
    }
    @Override
    public void pack(){
        BitBuffer bitBufferc= BitBuffer.allocateDynamic();
        // The payload is always four bytes, so dataLen is 4 after pack.
        bitBufferc.put(this.checkCode, 32);
        this.cData=bitBufferc.asByteArray();
        this.dataLen=this.cData.length;
    }

    // 回复只带结果码; pack() 发给基带时留下的校验码不回给上位机
    @Override
    public void ackPack(){
        this.cData=new byte[]{getRtCode()};
        this.dataLen=1;
    }

    @Override
    public void ackUnpack(){
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
            {
                put((byte) 0, "Success.");
                put((byte) 1, "Other error.");
            }
        };
        // Replies of any length other than one byte are not decoded, which leaves rtCode
        // unchanged.
        if (this.cData!=null&&this.cData.length == 1) {
            setRtCode( this.cData[0]);
            if (dicErrorMsg.containsKey(this.cData[0])) {
                setRtMsg(dicErrorMsg.get(this.cData[0]));
            }
        }
    }
}
