/*
 * Builds and parses the payload of message id 0x47: one unsigned byte onOff, then optional
 * parameters, each a one-byte identifier followed by its value, where identifier 1 carries a
 * 16-bit readTimeout. pack fills cData and dataLen, the byte[] constructor reads the same layout
 * back, and ackUnpack turns a one-byte reply into a return code and message.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

public class MsgAppSetCykeoTcpPlc extends Message {
	private int onOff;
	
	public int getOnOff() {
		return onOff;
	}
	public void setOnOff(int onOff) {
		this.onOff = onOff;
	}

	/**
	 * Integer.MAX_VALUE marks the timeout as unset, so pack leaves its parameter out entirely.
	 */
	private int readTimeout = Integer.MAX_VALUE;
	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * 某些非常见功能参数用TLV封装 
	 * {0,1,1,读写超时毫秒数,10000}
	 * ......
	 */
	public MsgAppSetCykeoTcpPlc(){
		try {
			msgType = new MsgType();
			msgType.mt_8_11 = "0001";
			msgType.msgId = 0x47;
			dataLen = 0;
		} catch (Exception e) {
		}
	}
	
	public MsgAppSetCykeoTcpPlc(byte[] data){
		
		this();
		
		try {
			if(data != null && data.length > 0){
				BitBuffer bb = BitBuffer.wrap(data);
				bb.position(0);
				byte pid = 0;
				onOff = bb.getIntUnsigned(8);

				// position counts bits, so dividing by 8 compares the bytes consumed with the
				// array length; an identifier other than 1 consumes only its own byte.
				while(bb.position() / 8 < data.length) {
					pid = bb.getByte();
					switch (pid) {
					case 1:
						readTimeout = bb.getIntUnsigned(16);
						break;

					default:
						break;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void pack() {
		BitBuffer bb = BitBuffer.allocateDynamic();
		bb.putLong(onOff, 8);

		// TLV结构，未纳入的参数不需要后面继续写字节。
		if(Integer.MAX_VALUE != readTimeout){
			bb.putInt(1, 8);
			bb.put(readTimeout, 16);
		}
		
		cData = bb.asByteArray();
		dataLen = cData.length;
	}

	@Override
	public void ackUnpack() {
		Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
		{
		     put((byte) 0x00, "Success.");
		     put((byte) 0x01, "parameter error .");
		}};
		if (cData != null && cData.length == 1 ) {
			setRtCode(cData[0]);
			if(dicErrorMsg.containsKey(cData[0])) {
				setRtMsg(dicErrorMsg.get(cData[0]));
			}
		}
	}
}
