/*
 * Decodes the 6C inventory-end report: a single data byte becomes rtCode, and the known reasons 0,
 * 1 and 2 also set rtMsg.
 */
package com.melrero.device.reader.protocol.gxwl;

import java.util.Hashtable;

/*
 *  6C 盘存结束 (基带主动上传, 0x01): 数据为 1 字节结束原因
 */
public class LogBaseEpcOver extends Message {

	public LogBaseEpcOver() {
		try {
			msgType = new MsgType();
			msgType.mt_8_11 = "0010";
			msgType.msgId = 0x01;
			msgType.mt_12 = "1";
			dataLen = 0;
		} catch (Exception e) {
		}
	}

	@Override
	public void ackUnpack() {
		Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
			put((byte) 0x00, "Single operation complete.");
			put((byte) 0x01, "Receive stop instruction.");
			put((byte) 0x02, "A hardware failure causes an interrupt.");
		}};
		// Data of any other length leaves rtCode at its previous value, which is 0xFF by default.
		// An unknown reason sets rtCode but leaves rtMsg unchanged.
		if (cData != null && cData.length == 1) {
			setRtCode(cData[0]);
			if (dicErrorMsg.containsKey(cData[0])) {
				setRtMsg(dicErrorMsg.get(cData[0]));
			}
		}
	}
}
