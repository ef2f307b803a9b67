/*
 * Carries the notice sent when RSSI capture ends, using message id 1 and an empty body. ackUnpack
 * turns its one-byte reason code into a return code and text.
 */
package com.melrero.device.reader.protocol.gxwl;

import java.util.Hashtable;

/**
 * RSSI捕获结束后上传结束通知
 */
public class LogTestRssiOver extends Message {

	public LogTestRssiOver() {
		try {
			this.msgType = new MsgType();
			this.msgType.mt_8_11 = "0101";
			this.msgType.msgId = 1;
			this.msgType.mt_12 = "1";
			this.dataLen = 0;
		} catch (Exception ex) {

		}
	}

	/**
	 * 拆包数据
	 */
	@Override
	public void ackUnpack() {
		if (null != cData && cData.length > 0) {
			Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
				private static final long serialVersionUID = 1L;
				{
					put((byte) 0x00, "Single operation complete.");
					put((byte) 0x01, "Receive stop instruction.");
					put((byte) 0x02, "A hardware failure causes an interrupt.");
				}
			};
			// 0x0001
			if (null != cData && cData.length == 1) {
				// Only a body of exactly one byte is decoded. A code outside 0x00 to 0x02 still
				// sets the return code but leaves the message text unset.
				this.setRtCode(cData[0]);
				if (dicErrorMsg.containsKey(cData[0]))
					this.setRtMsg(dicErrorMsg.get(cData[0]));
			}
		}
	}

}
