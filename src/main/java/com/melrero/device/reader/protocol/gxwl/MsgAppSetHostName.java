/*
 * Encodes and decodes the payload of message id 0x3d, a 16-bit length followed by that many ASCII
 * bytes of the host name. pack fills cData and dataLen, the byte[] constructor reads the name
 * back, and ackUnpack reads the status byte of the reply.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.HashMap;

/**
 * 设置主机名
 * */
public class MsgAppSetHostName extends Message {
	private String name;

	/**
	 * Get 主机名
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set 主机名
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	public MsgAppSetHostName(){
		try {
			msgType = new MsgType();
			msgType.mt_8_11 = "0001";
			msgType.msgId = 0x3d;
			dataLen = 0;
		} catch (Exception e) {
		}
	}
	
	public MsgAppSetHostName(byte[] data){
		
		this();
		
		try {
			if(data != null && data.length > 0){
				BitBuffer bb = BitBuffer.wrap(data);
				bb.position(0);
				
				int nameLen = bb.getIntUnsigned(16);
				// A zero length leaves name null.
				if(nameLen > 0){
					byte[] bName = new byte[nameLen];
					bb.get(bName);
					name = new String(bName, "ASCII");
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void pack() {
		try {
			BitBuffer bb = BitBuffer.allocateDynamic();
			// cData is replaced only when a name is given, and dataLen then takes the length of
			// whatever cData holds; for example, "host" packs as 00 04 68 6F 73 74.
			if(name != null && "" != name){
				byte[] bName = name.getBytes("ASCII");
				bb.putInt(bName.length, 16);
				bb.put(bName);
				
				cData = bb.asByteArray();
			}
			dataLen = cData.length;
		} catch (Exception e) {
		}
	}

	@Override
	public void ackUnpack() {
		HashMap<Byte, String> dicErrorMsg = new HashMap<Byte, String>() {{
		     put((byte) 0x00, "Success.");
		     put((byte) 0x01, "Other error.");
		}};
		// Any non-empty reply is accepted here, and only its first byte is used as the return
		// code.
		if(cData != null && cData.length > 0) {
			setRtCode(cData[0]);
			if(dicErrorMsg.containsKey(cData[0])) {
				setRtMsg(dicErrorMsg.get(cData[0]));
			}
		}
	}
}
