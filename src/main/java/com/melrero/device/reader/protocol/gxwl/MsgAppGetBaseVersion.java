/*
 * Fetches the baseband version with message id 0x0001, as a 32-bit unsigned value held in a
 * nullable Long. pack sends no body, ackPack writes the version out, and ackUnpack reads it back
 * and marks success.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * <pre>
 * App从基带获取基带版本
 * </pre>
 */
public class MsgAppGetBaseVersion extends Message {

	/**
	 * 基带版本
	 */
	private Long baseVision;

	public MsgAppGetBaseVersion() {
		try {
			this.msgType = new MsgType();
			this.msgType.mt_8_11 = "0001";
			this.msgType.msgId = 0x0001;
			this.dataLen = 0;
		} catch (Exception ex) {

		}
	}

	public MsgAppGetBaseVersion(byte[] data) {
		this();

		try {
			if (null == data || data.length <= 0)
				return;

			BitBuffer byteb = BitBuffer.wrap(data);
			byteb.position(0);
			this.baseVision = byteb.getLongUnsigned(32);
		} catch (Exception ex) {

		}
	}

	public Long getBaseVision() {
		return baseVision;
	}

	public void setBaseVision(Long baseVision) {
		this.baseVision = baseVision;
	}

	@Override
	public void pack() {
	}

	@Override
	public void ackPack() {
		try {
			BitBuffer byteb = BitBuffer.allocateDynamic();
			// baseVision must be set before ackPack runs. If it is null, longValue throws, the
			// exception is swallowed, and cData and dataLen keep their earlier values.
			byteb.putLong(baseVision.longValue(), 32);
			cData = byteb.asByteArray();
			dataLen = cData.length;
		} catch (Exception ex) {

		}
	}

	@Override
	public void ackUnpack() {
		if (null != cData && cData.length > 0) {
			BitBuffer byteb = BitBuffer.wrap(cData);
			byteb.position(0);
			// Reading unsigned into a long keeps versions above 0x7FFFFFFF positive.
			this.baseVision = byteb.getLongUnsigned(32);
			this.setRtCode((byte) 0x00);
		}
	}

	@Override
	public String toString() {
		return "MsgAppGetBaseVersion{baseVision=" + baseVision + "}";
	}
}
