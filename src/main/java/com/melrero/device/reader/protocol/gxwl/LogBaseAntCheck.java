/*
 * Passes the antenna-check payload through unchanged. ackPack puts mData into cData with dataLen
 * set to its length, and ackUnpack stores a non-empty cData back into mData.
 */
package com.melrero.device.reader.protocol.gxwl;

/*
 *  天线检测
 */
public class LogBaseAntCheck extends Message {
	
	private byte[] mData;

	public byte[] getmData() {
		return mData;
	}

	public void setmData(byte[] mData) {
		this.mData = mData;
	}

	public LogBaseAntCheck(){
		try {
			
			//mt
			msgType = new MsgType();

			msgType.mt_8_11 = "0010"; //8-11bit
			msgType.msgId = 0x03; //0-6 bit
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
			// The array is shared, not copied, so a change through either field shows in the
			// other.
			this.cData = mData;
			this.dataLen = this.cData.length;

		} catch (Exception e) {
		}		
	}


	@Override
	public void ackUnpack() {
		// A null or empty cData leaves mData at its previous value.
		if (this.cData!=null && this.cData.length>0) {
			mData = this.cData;
		}
	}
}
