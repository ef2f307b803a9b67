/*
 * Carries a 16-bit password value under message type "0101", id 20. The request goes out with
 * dataLen 0 because pack adds nothing. ackPack writes the password as one 16-bit field into cData,
 * and ackUnpack reads it back only from a reply of exactly two bytes. The byte-array constructor
 * parses the same field from the start of its input.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

public class MsgTestGetEpcEncryParam extends Message{
    /**
     * Filled from an unsigned 16-bit field, so decoded values lie in 0–65535.
     */
    private int password ;
    public int getPassword() {
        return password;
    }

    public void setPassword(int value) {
        this.password = value;
    }

    public MsgTestGetEpcEncryParam()
    {
        try
        {
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            msgType.msgId = 20;
            
            dataLen = 0;
        }catch(Exception ex)
        {
        }
    }
    
    public MsgTestGetEpcEncryParam(byte[] data)
    {
        this(); 
        BitBuffer _bitBuf;
        try {
            if(data!=null && data.length > 0) {  
                _bitBuf = BitBuffer.wrap(data);
                _bitBuf.position(0);
                // Only the first 16 bits are used; a three-byte array still yields a password
                // here, though ackUnpack would reject that length.
                this.password = _bitBuf.getIntUnsigned(16);     
            }
            
        } catch (Exception e) {
        }
    }
    @Override
    public void pack()
    {
    }
    
    @Override
    public void ackPack()
    {
        try {
            BitBuffer _bitBuf = BitBuffer.allocateDynamic();
            _bitBuf.putInt(password,16);
            
            this.cData = _bitBuf.asByteArray();
            // dataLen tracks the packed payload, which is 2 bytes for the single 16-bit field.
            this.dataLen = cData.length;
        } catch (Exception e) {
        }
    }
    
    @Override
    public void ackUnpack()
    {
        // Any length other than 2 leaves the password and the return code unchanged.
        if(cData != null && cData.length ==2)
        {
            BitBuffer _bitBuf = BitBuffer.wrap(cData); 
            _bitBuf.position(0);
            this.password = _bitBuf.getIntUnsigned(16);
            setRtCode((byte)0);
        }
    }
}
