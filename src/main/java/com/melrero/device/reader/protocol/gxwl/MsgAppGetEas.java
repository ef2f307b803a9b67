package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.HexUtils;
import com.melrero.device.reader.utils.StringUtils;

/**
 * Message 0x40 carries the EAS setting. Body: onOff(8), area(8), matchStart(16), a 16-bit data
 * length and the data, a 16-bit mask length and the mask, then optional entries of pid(8), 16-bit
 * length and bytes, where pid 1 is the match action and pid 2 is the unmatch action.
 */
public class MsgAppGetEas extends Message {

	// EasOnOff  EasArea  EasMatchStart  EasMatchData EasMatchMask  EasMatchAction::pid 1withExp  EasUnmatchAction::pid 2 withExp
	
	private int onOff; // 0-Disable EAS 1-Enable EAS excluding GB 2-Enable
						// EAS including GB
	private int area; // 0-TID 1-EPC
	private int matchStart; // The match offset from the start position of the
							// specified area
	private byte[] bMatchData; // Match data
	private String sMatchData;
	private byte[] bMatchMask; // Match mask matching mask to support partial
								// matching
	private String sMatchMask;
	private ParamEasAction matchAction; // Parameter object that sets the
										// corresponding operation
										// when an EAS tag is detected(When the
										// returned data of
										// the read/write command contains a tag
										// that succeeds in matching, it will
										// execute this action after the
										// tag is singulated and inventoried)
	private ParamEasAction unMatchAction; // Parameter object that sets the
											// corresponding operation
											// when an EAS tag is detected(When
											// the returned data of
											// a read/write command does not
											// contain an EAS tag that succeeds
											// in matching)
	// Note: This parameter object is mandatory when the value of onoff is 1 or
	// 2


	public int getOnOff() {
		return onOff;
	}

	public void setOnOff(int onOff) {
		this.onOff = onOff;
	}

	public int getArea() {
		return area;
	}

	public void setArea(int area) {
		this.area = area;
	}

	public int getMatchStart() {
		return matchStart;
	}

	public void setMatchStart(int matchStart) {
		this.matchStart = matchStart;
	}

	public String getsMatchData() {
		return sMatchData;
	}

	public void setsMatchData(String sMatchData) {
		this.sMatchData = sMatchData;

		// A null or empty string leaves bMatchData as it was. Otherwise the string is hex-decoded
		// so both forms agree.
		if (!StringUtils.isNullOfEmpty(sMatchData))
			bMatchData = HexUtils.hexString2Bytes(sMatchData);
	}

	public byte[] getbMatchData() {
		return bMatchData;
	}

	/**
	 * sMatchData is not updated here, so the two forms can differ after this call.
	 */
	public void setbMatchData(byte[] bMatchData) {
		this.bMatchData = bMatchData;
	}

	public String getsMatchMask() {
		return sMatchMask;
	}

	public void setsMatchMask(String sMatchMask) {
		this.sMatchMask = sMatchMask;

		// A null or empty string leaves bMatchMask as it was.
		if (!StringUtils.isNullOfEmpty(sMatchMask))
			bMatchMask = HexUtils.hexString2Bytes(sMatchMask);
	}

	public byte[] getbMatchMask() {
		return bMatchMask;
	}

	public void setbMatchMask(byte[] bMatchMask) {
		this.bMatchMask = bMatchMask;
	}

	public ParamEasAction getMatchAction() {
		return matchAction;
	}

	public void setMatchAction(ParamEasAction matchAction) {
		this.matchAction = matchAction;
	}

	public ParamEasAction getUnMatchAction() {
		return unMatchAction;
	}

	public void setUnMatchAction(ParamEasAction unMatchAction) {
		this.unMatchAction = unMatchAction;
	}

	/**
	 * dataLen is 0 because the request carries no body.
	 */
	public MsgAppGetEas() {
		try {
			msgType = new MsgType();
			msgType.mt_8_11 = "0001";
			msgType.msgId = 0x40;

			dataLen = 0;
		} catch (Exception ex) {

		}
	}

	public MsgAppGetEas(byte[] data) {
		this();
		try {
			if (data != null && data.length > 0) {
				BitBuffer bb = BitBuffer.wrap(data);
				bb.position(0);

				onOff = bb.getIntUnsigned(8);

				area = bb.getIntUnsigned(8);

				// The cast to short sign-extends, so a wire value of 0x8000 is stored as -32768.
				matchStart = (short) bb.getIntUnsigned(16);

				int matchDataLen = bb.getIntUnsigned(16);
				// A zero length leaves bMatchData and sMatchData unchanged, which is null on a
				// fresh object.
				if (matchDataLen > 0) {
					bMatchData = new byte[matchDataLen];
					bb.get(bMatchData);

					sMatchData = HexUtils.bytes2HexString(bMatchData);
				}

				int matchMaskLen = bb.getIntUnsigned(16);
				if (matchMaskLen > 0) {
					bMatchMask = new byte[matchMaskLen];
					bb.get(bMatchMask);

					sMatchMask = HexUtils.bytes2HexString(bMatchMask);
				}

				// position() counts bits, so dividing by 8 compares whole bytes consumed with
				// data.length. A pid other than 1 or 2 consumes only its own byte.
				while (bb.position()/8 < data.length) {
					// extends
					byte pid = bb.getByte();

					switch (pid) {
					case 0x01:
						int matchActionLen = bb.getIntUnsigned(16);
						if (matchActionLen > 0) {
							byte[] bMatchAction = new byte[matchActionLen];
							bb.get(bMatchAction);

							matchAction = new ParamEasAction(bMatchAction);
						}
						break;

					case 0x02:
						int unMatchActionLen = bb.getIntUnsigned(16);
						if (unMatchActionLen > 0) {
							byte[] bUnMatchAction = new byte[unMatchActionLen];
							bb.get(bUnMatchAction);

							unMatchAction = new ParamEasAction(bUnMatchAction);
						}
						break;

					}
				}
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void pack() {

	}

	/**
	 * Empty or null data and mask are written as a zero length, so the reader still finds the next
	 * field at the expected offset.
	 */
	@Override
	public void ackPack() {
		BitBuffer bb = BitBuffer.allocateDynamic();
		bb.putLong(onOff, 8);
		bb.putInt(area, 8);
		bb.put(matchStart, 16);

		// 判断是否有匹配数据
		if (bMatchData != null && bMatchData.length > 0) {
			bb.put(bMatchData.length, 16);
			bb.put(bMatchData);
		} else {
			bb.put(0, 16);
		}

		// 判断是否有匹配掩码
		if (bMatchMask != null && bMatchMask.length > 0) {
			bb.put(bMatchMask.length, 16);
			bb.put(bMatchMask);
		} else {
			bb.put(0, 16);
		}

		// extends
		// matchAction
		if (matchAction != null) {
			// An action entry is written only when its object is set. It is written as pid 1, then
			// a 16-bit length, then the bytes.
			byte[] bMatchAction = matchAction.toBytes();
			if (bMatchAction != null && bMatchAction.length > 0) {
				bb.put(1, 8);
				bb.put(bMatchAction.length, 16);
				bb.put(bMatchAction);
			} else {
				bb.put(1, 8);
				bb.put(bMatchAction.length, 16);
			}
		}

		// unMatchAction
		if (unMatchAction != null) {
			byte[] bUnMatchAction = unMatchAction.toBytes();
			if (bUnMatchAction != null && bUnMatchAction.length > 0) {
				bb.put(2, 8);
				bb.put(bUnMatchAction.length, 16);
				bb.put(bUnMatchAction);
			} else {
				bb.put(2, 8);
				bb.put(bUnMatchAction.length, 16);
			}
		}

		cData = bb.asByteArray();
		dataLen = cData.length;
	}

	/**
	 * Only the fixed fields, data and mask are read back, and any action entries after them are
	 * ignored. A zero length here yields empty arrays rather than null, and the string forms are
	 * not refreshed.
	 */
	@Override
	public void ackUnpack() {
		try {
			// 解析数据
			if (cData != null && cData.length > 0) {
				BitBuffer bb = BitBuffer.wrap(cData);

				bb.position(0);
				onOff = bb.getIntUnsigned(8);
				area = bb.getIntUnsigned(8);
				matchStart = (short) bb.getIntUnsigned(16);

				int matchDataLen = bb.getIntUnsigned(16);
				bMatchData = new byte[matchDataLen];
				bb.get(bMatchData);

				int matchMaskLen = bb.getIntUnsigned(16);
				bMatchMask = new byte[matchMaskLen];
				bb.get(bMatchMask);
			}
		} catch (Exception ex) {

		}
	}

}
