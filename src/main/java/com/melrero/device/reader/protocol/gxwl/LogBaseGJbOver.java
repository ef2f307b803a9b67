/*
 * Reuses the 6C inventory-end decoding, changing only the message id.
 */
package com.melrero.device.reader.protocol.gxwl;

/*
 *  GJB 盘存结束 (基带主动上传, 0x41), 数据同 LogBaseEpcOver
 */
public class LogBaseGJbOver extends LogBaseEpcOver {

	public LogBaseGJbOver() {
		msgType.msgId = 0x41;
	}
}
