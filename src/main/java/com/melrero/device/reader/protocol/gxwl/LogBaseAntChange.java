/*
 * Carries an antenna number as one byte. ackPack writes antNo as an 8-bit field into cData and
 * sets dataLen to match. ackUnpack reads it back unsigned, so 200 returns as 200 rather than -56.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/*
 *  天线切换
 */
public class LogBaseAntChange extends Message {
	
	private int antNo;
	
	
	public int getAntNo() {
		return antNo;
	}


	public void setAntNo(int antNo) {
		this.antNo = antNo;
	}


	/**
	 * dataLen starts at 0 until ackPack builds the payload.
	 */
	public LogBaseAntChange(){
		try {
			
			//mt
			msgType = new MsgType();

			msgType.mt_8_11 = "0010"; //8-11bit
			msgType.msgId = 0x02; //0-6 bit
			msgType.mt_12 = "1";

			
			//dataLen
			dataLen = 0;
			
		} catch (Exception e) {
		}
	}
	
	@Override
	public void pack() {
		super.pack();
	}

	@Override
	public void ackPack() {
		try {
			BitBuffer buf=BitBuffer.allocateDynamic();

			//Ant 
			buf.putInt(this.antNo, 8);//bitLen=8
			
			//cData
			this.cData = buf.asByteArray();
			//dataLen
			this.dataLen = this.cData.length;

		} catch (Exception e) {
		}		
	}


	@Override
	public void ackUnpack() {
		if (this.cData!=null && this.cData.length>0) {
			BitBuffer buf=BitBuffer.wrap(this.cData);
			// Reading begins at the first byte, where ackPack wrote the antenna field.
			buf.position(0);
			
			//Ant
			this.antNo=buf.getIntUnsigned(8);
			
		}
	}
}
