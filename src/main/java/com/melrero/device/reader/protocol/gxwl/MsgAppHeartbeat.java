/*
 * Builds and parses the heartbeat message (msgId 0x12), whose payload is a single 32-bit param.
 * pack and ackPack write the same four bytes, so a reply carries back the value the request held,
 * and ackUnpack reads it into param.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

public  class MsgAppHeartbeat extends Message{
    private long  param=0;

    public long getParam() {
        return param;
    }

    public void setParam(long param) {
        this.param = param;
    }
    public MsgAppHeartbeat() {
        this.msgType = new MsgType();
        this.msgType.mt_8_11 = "0001";
        this.msgType.msgId = 0x12;
        this.dataLen=0;
    }
    public MsgAppHeartbeat(byte[]  data) {
        this();
        try {
            if( data!=null&&  data.length>0){
                BitBuffer bitBuffer = BitBuffer.wrap(data);
                bitBuffer.position(0);
                // Only the first 32 bits are read and any extra bytes are ignored. If reading
                // fails, the exception is swallowed and param stays 0.
                this.param = bitBuffer.getLongUnsigned(32 );
            }
        }
        catch (Exception e) {}
    }
    @Override
    public void pack(){
        try {
            BitBuffer bitBufferc= BitBuffer.allocateDynamic(32);
            bitBufferc.put(this.param, 32);
            this.cData=bitBufferc.asByteArray();
            this.dataLen=this.cData.length;
        } catch (Exception e) {}
    }

    @Override
    public void ackPack(){
        try {
            BitBuffer bitBufferc= BitBuffer.allocateDynamic(32);
            bitBufferc.put(this.param, 32);
            this.cData=bitBufferc.asByteArray();
            this.dataLen=this.cData.length;
        } catch (Exception e) {}

    }

    @Override
    public void ackUnpack(){
            BitBuffer bitBuffer = BitBuffer.wrap(this.cData);
            bitBuffer.position(0);
            this.param=bitBuffer.getIntUnsigned(32);
            // No result byte is read, so rtCode is set to 0 once param has been read.
            setRtCode((byte) 0x00);
    }
}
