/*
 * Encodes a name as a 16-bit length followed by that many ASCII bytes. The byte-array constructor
 * and ackUnpack both read this layout, and ackPack writes it into cData and sets dataLen to its
 * size.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

public class MsgAppGetHostName extends Message {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MsgAppGetHostName() {
		try {
			msgType = new MsgType();
			msgType.mt_8_11 = "0001";
			msgType.msgId = 0x3e;

			dataLen = 0;
		} catch (Exception ex) {

		}
	}

	public MsgAppGetHostName(byte[] data) {
		this();

		try {
			if (data != null && data.length > 0) {
				BitBuffer bb = BitBuffer.wrap(data);
				bb.position(0);

				int len = bb.getIntUnsigned(16);
				// The length prefix sizes the buffer, so a prefix of 0 gives an empty name rather
				// than null.
				byte[] bName = new byte[len];

				bName = bb.get(bName);

				name = new String(bName, "ASCII");
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void pack() {

	}

	@Override
	public void ackPack() {
		try {
			BitBuffer bb = BitBuffer.allocateDynamic();

			if (name != null && "" != name) {
				byte[] bName = name.getBytes("ASCII");
				bb.putInt(bName.length, 16);

				if (bName.length > 0)
					bb.put(bName);

			} else {
				// A null name still produces a two-byte payload holding a zero length, which both
				// readers decode as an empty name.
				bb.putInt(0, 16);
			}

			cData = bb.asByteArray();
			dataLen = cData.length;
		} catch (Exception ex) {

		}
	}

	@Override
	public void ackUnpack() {

		// 解析数据
		if (cData != null && cData.length > 0) {
			BitBuffer bb = BitBuffer.wrap(cData);
			bb.position(0);

			try {
				int len = bb.getIntUnsigned(16);
				byte[] bName = new byte[len];

				bName = bb.get(bName);

				name = new String(bName, "ASCII");
			} catch (Exception ex) {

			}

			// Runs even when decoding the name failed, because the catch above guards only the
			// name read.
			setRtCode((byte) 0);
		}
	}

}
