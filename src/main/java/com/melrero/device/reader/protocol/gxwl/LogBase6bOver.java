/*
 * Handles the reader's notice that an operation has ended. The constructor fixes its type bits and
 * empty data length. ackUnpack turns a one-byte payload into a return code and, for three known
 * codes, a readable message.
 */
package com.melrero.device.reader.protocol.gxwl;

import java.util.Hashtable;

/*
 *  读写器盘存结束
 */
public class LogBase6bOver extends Message {
	
	public LogBase6bOver(){
		try {
			
			//mt
			msgType = new MsgType();

			msgType.mt_8_11 = "0010"; //8-11bit
			msgType.msgId = 0x21; //0-6 bit
			msgType.mt_12 = "1";

			
			//dataLen
			dataLen = 0;
			
		} catch (Exception e) {
		}
	}

	@Override
	public void ackUnpack() {
		if (this.cData!=null && this.cData.length>0) {
			Hashtable<Byte, String> dicErrorMsg=new Hashtable<Byte, String>(){{
			    put((byte)0x0, "Single operation complete.");
			    put((byte)0x01, "Receive stop instruction.");
			    put((byte)0x02, "A hardware failure causes an interrupt.");
			}}; 
		
			// A longer payload sets nothing; a byte such as 0x05 sets the code but leaves the
			// message as it was.
			if (this.cData!=null && this.cData.length==1) {
				this.setRtCode(this.cData[0]);
				if (dicErrorMsg.containsKey(this.cData[0])) {
					this.setRtMsg(dicErrorMsg.get(this.cData[0]));
				}
			}
		}
	}
}
