/*
 * Builds the request for the automatic DC-level self-calibration command (type bits "0101",
 * message id 6) with no payload. It decodes the reply's first byte into a return code, plus a text
 * message when that byte is 0 or 1.
 */
package com.melrero.device.reader.protocol.gxwl;

import java.util.HashMap;

/// 直流电平自校正指令
public class MsgTestDCbiasAuto extends Message {
    
    public MsgTestDCbiasAuto()
    {
        try
        {
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            msgType.msgId = 6;
            
            dataLen = 0;
        }catch(Exception ex)
        {
        }
    }
    
    public MsgTestDCbiasAuto(byte[] data)
    {
        // The byte array is ignored; only the default header setup runs.
        this(); 
    }
    
    @Override
    public void pack()
    {
        super.pack();
    }
    
    @Override
    public void ackUnpack()
    {
        final HashMap<Byte, String> dicErrorMsg =new HashMap<Byte, String> () {
            {
            put((byte) 0, "Success.");
            put((byte) 1, "Failure.");
        
            }
        
        };
        
        if(cData != null && cData.length >0)
        {
            // The raw byte becomes the return code even when the table has no entry for it; a
            // reply byte of 2 sets code 2 and leaves the message unset.
            setRtCode(cData[0]);
            
            if (dicErrorMsg.containsKey(cData[0]))
            {
                setRtMsg( dicErrorMsg.get(cData[0]));
            }
        }
    }
    
}
