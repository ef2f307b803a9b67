/*
 * Holds a working mode plus RS-485 settings (baud rate, data bits, parity, stop bits) and an
 * RS-232 baud rate for message type "0101", id 18. Each setting is one 8-bit field. The byte-array
 * constructor, ackPack and ackUnpack all use the same six-field order, mode first and RS-232 baud
 * rate last, so the order must change in all three places at once. The request itself has no
 * payload because pack adds nothing.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

// 读取工作模式
public class MsgTestGetWorkingMode extends Message{
    private int mode ;
    public int getMode() {
        return mode;
    }

    public void setMode(int value) {
        this.mode = value;
    }

    /**
     * Read from an 8-bit field, so a received value is 0–255; a rate such as 9600 cannot appear
     * literally here.
     */
    private int rs485Baudrate ;
    public int getRs485Baudrate() {
        return rs485Baudrate;
    }

    public void setRs485Baudrate(int value) {
        this.rs485Baudrate = value;
    }

    private int rs485Databits ;
    public int getRs485Databits() {
        return rs485Databits;
    }

    public void setRs485Databits(int value) {
        this.rs485Databits = value;
    }

    private int rs485Parity ;
    public int getRs485Parity() {
        return rs485Parity;
    }

    public void setRs485Parity(int value) {
        this.rs485Parity = value;
    }

    private int rs485Stopbits ;
    public int getRs485Stopbits() {
        return rs485Stopbits;
    }

    public void setRs485Stopbits(int value) {
        this.rs485Stopbits = value;
    }

    private int rs232Baudrate ;
    public int getRs232Baudrate() {
        return rs232Baudrate;
    }

    public void setRs232Baudrate(int value) {
        this.rs232Baudrate = value;
    }

    public MsgTestGetWorkingMode()
    {
        try
        {
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            msgType.msgId = 18;
            
            dataLen = 0;
        }catch(Exception ex)
        {
        }
    }
    
    public MsgTestGetWorkingMode(byte[] data)
    {
        this(); 
        BitBuffer _bitBuf;
        try {
            // A null or empty array leaves every setting at 0. If a read throws partway through,
            // the catch keeps the fields already assigned and the rest stay 0.
            if(data!=null && data.length > 0) {  
                _bitBuf = BitBuffer.wrap(data);
                _bitBuf.position(0);
                this.mode = _bitBuf.getIntUnsigned(8);
                this.rs485Baudrate = _bitBuf.getIntUnsigned(8);
                this.rs485Databits = _bitBuf.getIntUnsigned(8);
                this.rs485Parity = _bitBuf.getIntUnsigned(8);
                this.rs485Stopbits = _bitBuf.getIntUnsigned(8);
                this.rs232Baudrate = _bitBuf.getIntUnsigned(8);          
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
            // Each int is widened to long and written as 8 bits. The six fields give a 6-byte
            // payload, so dataLen becomes 6.
            _bitBuf.putLong(mode,8);
            _bitBuf.putLong(rs485Baudrate,8);
            _bitBuf.putLong(rs485Databits,8);
            _bitBuf.putLong(rs485Parity,8);
            _bitBuf.putLong(rs485Stopbits,8);
            _bitBuf.putLong(rs232Baudrate,8);
            
            this.cData = _bitBuf.asByteArray();
            this.dataLen = cData.length;
        } catch (Exception e) {
        }
    }
    @Override
    public void ackUnpack()
    {
        // Any non-empty reply is decoded. There is no length check like the one for the password
        // message, so a full decode needs at least six bytes.
        if(cData != null && cData.length > 0)
        {
            BitBuffer _bitBuf = BitBuffer.wrap(cData); 
            _bitBuf.position(0);
            this.mode = _bitBuf.getIntUnsigned(8);
            this.rs485Baudrate = _bitBuf.getIntUnsigned(8);
            this.rs485Databits = _bitBuf.getIntUnsigned(8);
            this.rs485Parity = _bitBuf.getIntUnsigned(8);
            this.rs485Stopbits = _bitBuf.getIntUnsigned(8);
            this.rs232Baudrate = _bitBuf.getIntUnsigned(8);          
            // The success code is set only after all six reads have returned.
            setRtCode((byte)0);
        }
    }
    
}
