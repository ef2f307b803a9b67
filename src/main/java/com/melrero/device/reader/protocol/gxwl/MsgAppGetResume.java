/*
 * Carries a single 8-bit on/off value for a message with group "0001" and id 0x18. The request is
 * sent with an empty body, since pack does nothing. ackPack writes the value into cData as one
 * byte. The byte[] constructor and ackUnpack read it back.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 查询断点续传开关
 *
 */
public class MsgAppGetResume extends Message {

	
	

	/**
	 * @return the onOff
	 */
	public int getOnOff() {
		return onOff;
	}
	/**
	 * @param onOff the onOff to set
	 */
	public void setOnOff(int onOff) {
		this.onOff = onOff;
	}
	private int onOff;
	
	public MsgAppGetResume(){
		try{
			this.msgType = new MsgType();
			this.msgType.mt_8_11 = "0001";
			this.msgType.msgId = 0x18;
			this.dataLen = 0;
			
		}catch(Exception e){
			
		}
	}
	
	public MsgAppGetResume(byte[] cData){
		this();
		try{
			if(cData != null && cData.length >0)
			{
				BitBuffer buffer = BitBuffer.wrap(cData);
				buffer.position(0);
				this.onOff = buffer.getIntUnsigned(8);
			}
		}catch(Exception e){
			
		}
	}
	@Override
	public void pack() {
		
	}
	@Override
	public void ackPack() {
		try
		{
			BitBuffer buffer = BitBuffer.allocateDynamic();
			buffer.putInt(this.onOff, 8);
			this.cData = buffer.asByteArray();
			this.dataLen = this.cData.length;
		}catch(Exception e)
		{
			
		}
	}
	@Override
	public void ackUnpack() {
		if(this.cData != null && this.cData.length >0)
		{
			BitBuffer buffer = BitBuffer.wrap(this.cData);
			buffer.position(0);
			this.onOff = buffer.getIntUnsigned(8);
			// The return code becomes 0 only when a non-empty payload was decoded.
			this.setRtCode((byte)0);
		}
	}

}
