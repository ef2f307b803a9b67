/*
 * Carries one unsigned 32-bit count. The byte-array constructor and ackUnpack decode it from the
 * payload, and ackPack encodes it into cData and sets dataLen to the packed length.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

public class MsgAppGetGpiTriggerTimes extends Message {
	
	// 获取GPI唤醒次数
	
	private long times;

	public long getTimes() {
		return times;
	}

	public void setTimes(long times) {
		this.times = times;
	}
	
	public MsgAppGetGpiTriggerTimes() {
		try {
			msgType = new MsgType();
			msgType.mt_8_11 = "0001";
			msgType.msgId = 0x41;

			dataLen = 0;
		} catch (Exception ex) {

		}
	}
	
	public MsgAppGetGpiTriggerTimes(byte[] data) {
		this();
		
		try {
			if (data != null && data.length > 0) {
				BitBuffer bb = BitBuffer.wrap(data);
				bb.position(0);
				
				// Kept in a long so that counts above 2147483647 stay positive; if this read
				// throws, the catch leaves times at 0 and skips setRtCode.
				times = bb.getLongUnsigned(32);
				
				setRtCode((byte)0);
			}
		}
		catch (Exception ex) {
			
		}
	}

	@Override
	public void pack() {

	}

	@Override
	public void ackPack() {
		try {
			BitBuffer bb = BitBuffer.allocateDynamic();
			
			bb.putLong(times, 32);
			
			cData = bb.asByteArray();
			dataLen = cData.length;
		}
		catch (Exception ex) {
			
		}
	}

	@Override
	public void ackUnpack() {
		if (cData != null && cData.length > 0) {
			BitBuffer bb = BitBuffer.wrap(cData);
			bb.position(0);
			
			times = bb.getLongUnsigned(32);
			
			setRtCode((byte)0);
		}
	}
}
