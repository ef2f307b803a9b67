/*
 * Reuses the 6C inventory-end decoding, changing only the message id.
 */
package com.melrero.device.reader.protocol.gxwl;

/*
 *  GB 盘存结束 (基带主动上传, 0x31), 数据同 LogBaseEpcOver
 */
public class LogBaseGbOver extends LogBaseEpcOver {

	public LogBaseGbOver() {
		msgType.msgId = 0x31;
	}
}
