/*
 * Acknowledges cached data with message id 29, keyed by a 32-bit unsigned serial number. Both the
 * data constructor and ackUnpack read that number from the start of the payload. pack leaves the
 * body empty, so the serial number is never written out.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * APP 通知板卡已经接收缓存数据
 */
public class MsgAppAckCache extends Message {
	
	/**
	 * 序列号
	 */
	private long serialNumber;
	
	public long getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(long serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	public MsgAppAckCache() {
		try {
			this.msgType = new MsgType();
			this.msgType.mt_8_11 = "0001";
			this.msgType.msgId = 29; // 0x001D
			this.dataLen = 0;
		} catch (Exception ex) {
			
		}
	}
	
	public MsgAppAckCache(byte[] data) {
		this();

		try {
			if (null == data 
				|| data.length <= 0)
				return;
			
			BitBuffer byteb = BitBuffer.wrap(data);
			byteb.position(0);
	        // If reading fails, the exception is swallowed and serialNumber keeps its default of
	        // 0.
	        this.serialNumber = byteb.getLongUnsigned(32);	// 序列号
		}
		catch(Exception ex) {
			
		}
	}
	
	/**
	 * 1 封包数据
	 */
	@Override
	public void pack() {
	}
	
	/**
	 * 4 拆包数据
	 */
	@Override
	public void ackUnpack() {
		// 获取返回数据 0x0001
		if (null != cData && cData.length > 0) {
			BitBuffer byteb = BitBuffer.wrap(cData);
			
			byteb.position(0);
			// The serial is read unsigned into a long, so values up to 4294967295 stay positive.
			// The return code is then set to 0x00 without reading any status byte.
			this.serialNumber = byteb.getLongUnsigned(32);
			
			this.setRtCode((byte) 0x00);
		}
	}
}
