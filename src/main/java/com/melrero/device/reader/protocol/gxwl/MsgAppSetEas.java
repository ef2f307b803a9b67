/*
 * Encodes and decodes the payload of message id 0x3f, which the class comment says sets EAS state
 * on ISO 18000-6C tags. The fixed part is onOff and area (8 bits each) and matchStart (16 bits),
 * followed by match data and then match mask, each as a 16-bit length and raw bytes. Optional
 * parts follow: identifier 1 for matchAction and 2 for unMatchAction, each with a 16-bit length
 * and ParamEasAction bytes. pack writes from bMatchData and bMatchMask, while the byte[]
 * constructor fills both those arrays and their hex strings.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.HexUtils;

import java.util.Hashtable;

/**
 * EAS参数设置
 * 针对ISO18000-6C标准EAS标签，设置（更改或取消）EAS状态。
 * 
 * */
public class MsgAppSetEas extends Message {
	private int onOff;
	public int getOnOff() {
		return onOff;
	}
	public void setOnOff(int onOff) {
		this.onOff = onOff;
	}
	
	private int area;
	public int getArea() {
		return area;
	}
	public void setArea(int area) {
		this.area = area;
	}

	private int matchStart;
	public int getMatchStart() {
		return matchStart;
	}
	public void setMatchStart(int matchStart) {
		this.matchStart = matchStart;
	}

	/**
	 * Hex text of bMatchData, filled only by the parsing constructor; pack never reads it, so
	 * setting it alone does not change the payload.
	 */
	private String sMatchData;
	public String getsMatchData() {
		return sMatchData;
	}
	public void setsMatchData(String sMatchData) {
		this.sMatchData = sMatchData;
	}

	private byte[] bMatchData;
	public byte[] getbMatchData() {
		return bMatchData;
	}
	public void setbMatchData(byte[] bMatchData) {
		this.bMatchData = bMatchData;
	}

	private String sMatchMask;
	public String getsMatchMask() {
		return sMatchMask;
	}
	public void setsMatchMask(String sMatchMask) {
		this.sMatchMask = sMatchMask;
	}

	private byte[] bMatchMask;
	public byte[] getbMatchMask() {
		return bMatchMask;
	}
	public void setbMatchMask(byte[] bMatchMask) {
		this.bMatchMask = bMatchMask;
	}

	private ParamEasAction matchAction;//匹配时的操作
	public ParamEasAction getMatchAction() {
		return matchAction;
	}
	public void setMatchAction(ParamEasAction matchAction) {
		this.matchAction = matchAction;
	}

	private ParamEasAction unMatchAction;//未匹配时的操作
	public ParamEasAction getUnMatchAction() {
		return unMatchAction;
	}
	public void setUnMatchAction(ParamEasAction unMatchAction) {
		this.unMatchAction = unMatchAction;
	}
	
	public MsgAppSetEas() {
		try {
			msgType = new MsgType();
			msgType.mt_8_11 = "0001";
			msgType.msgId = 0x3f;
			dataLen = 0;
		} catch (Exception e) {
		}
	}
	
	public MsgAppSetEas(byte[] data) {
		this();
		try {
			if(data != null && data.length > 0){
				BitBuffer bb = BitBuffer.wrap(data);
				bb.position(0);
				
				onOff = bb.getIntUnsigned(8);
				area = bb.getIntUnsigned(8);
				// The short cast turns values from 0x8000 to 0xFFFF negative; for example, 0xFFFF
				// is stored as -1.
				matchStart = (short) bb.getIntUnsigned(16);
				
				int iMatchDataLen = bb.getIntUnsigned(16);
				// A zero length leaves both the array and its hex string null, the same state that
				// pack encodes as a zero length.
				if(iMatchDataLen > 0){
					bMatchData = new byte[iMatchDataLen];
					bb.get(bMatchData);
					sMatchData = HexUtils.bytes2HexString(bMatchData);
				}
				
				int iMatchMaskLen = bb.getIntUnsigned(16);
				if(iMatchMaskLen > 0){
					bMatchMask = new byte[iMatchMaskLen];
					bb.get(bMatchMask);
					sMatchMask = HexUtils.bytes2HexString(bMatchMask);
				}

				// 可选参数：1字节参数标识，后跟16位长度和数据
				byte pid = 0;
				// Reads until every byte is consumed; an unknown identifier consumes only its own
				// byte, so the byte after it is read as the next identifier.
				while(bb.position() / 8 < data.length) {
					pid = bb.getByte();
					switch (pid) {
					case 1:
						int matchActionLen = bb.getIntUnsigned(16);
						if(matchActionLen > 0){
							byte[] bMatchAction = new byte[matchActionLen];
							bb.get(bMatchAction);
							matchAction = new ParamEasAction(bMatchAction);
						}
						break;
					case 2:
						int unMatchActionLen = bb.getIntUnsigned(16);
						if(unMatchActionLen > 0){
							byte[] bUnMatchAction = new byte[unMatchActionLen];
							bb.get(bUnMatchAction);
							unMatchAction = new ParamEasAction(bUnMatchAction);
						}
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
		bb.putInt(area, 8);
		bb.put(matchStart, 16);

		// Null and empty arrays both go out as 00 00 with no data bytes after them.
		if(bMatchData != null && bMatchData.length > 0){
			bb.put(bMatchData.length, 16);
			bb.put(bMatchData);
		}else{
			bb.put(0, 16);
		}
		
		if(bMatchMask != null && bMatchMask.length > 0){
			bb.put(bMatchMask.length, 16);
			bb.put(bMatchMask);
		}else{
			bb.put(0, 16);
		}
		
		// 可选参数，未设置的参数不写入字节。
		if(matchAction != null){
			byte[] bMatchAction = matchAction.toBytes();
			bb.put(1, 8);
			if(bMatchAction != null && bMatchAction.length > 0){
				bb.put(bMatchAction.length, 16);
				bb.put(bMatchAction);
			}else{
				bb.put(bMatchAction.length, 16);
			}
		}
		
		if(unMatchAction != null){
			byte[] bUnMatchAction = unMatchAction.toBytes();
			bb.put(2, 8);
			if(bUnMatchAction != null && bUnMatchAction.length > 0){
				bb.put(bUnMatchAction.length, 16);
				bb.put(bUnMatchAction);
			}else{
				bb.put(bUnMatchAction.length, 16);
			}
		}
		
		cData = bb.asByteArray();
		dataLen = cData.length;
	}

	@Override
	public void ackUnpack() {
		Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
			{
				put((byte) 0x00, "Success.");
			     put((byte) 0x01, "Other error.");
			}};
			// Only a single-byte reply is read; codes other than 0 or 1 set rtCode without
			// changing rtMsg.
			if(cData != null && cData.length == 1) {
				setRtCode(cData[0]);
				if(dicErrorMsg.containsKey(cData[0])) {
					setRtMsg(dicErrorMsg.get(cData[0]));
				}
			}
		
	}

}
