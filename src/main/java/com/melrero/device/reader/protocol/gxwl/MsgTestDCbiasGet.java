/*
 * Requests the stored DC-level calibration value (type "0101", id 2) with an empty payload and
 * keeps the single 8-bit value that comes back. The value can also be parsed from a byte array at
 * construction.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/// 读取直流电平自校正仓内设置
public class MsgTestDCbiasGet extends Message{
    
    private byte param ;

/**
 * 直流电平值
 */
    public byte getParam() {
        return param;
    }

/**
 * 直流电平值
 */
    public void setParam(byte value) {
        this.param = value;
    }

    public MsgTestDCbiasGet()
    {
        try
        {
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            msgType.msgId = 2;
            
            dataLen = 0;
        }catch(Exception ex)
        {
        }
    }
    
    public MsgTestDCbiasGet(byte[] data)
    {
        // A null or empty array leaves param at 0; otherwise only the first 8 bits are read.
        this(); 
        BitBuffer _bitBuf;
        try {
            if(data!=null && data.length > 0) {  
                _bitBuf = BitBuffer.wrap(data);
                _bitBuf.position(0);
                param = _bitBuf.getByteUnsigned(8);            
                
            }
            
        } catch (Exception e) {
        }
    }
    @Override
    public void pack()
    {
        super.pack();
    }

    @Override
    public void ackUnpack()
    {
        
        if(cData != null && cData.length >0)
        {
            // The reply is copied into a growable buffer and rewound before reading; any bytes
            // after the first 8 bits are ignored.
            BitBuffer _bitBuf = BitBuffer.allocateDynamic(); 
            _bitBuf.put(cData);
            _bitBuf.position(0);
            param =  _bitBuf.getByteUnsigned(8);
            // The reply holds no status field, so any non-empty reply counts as success with code
            // 0.
            setRtCode((byte)0);
        }
    }
    
}
