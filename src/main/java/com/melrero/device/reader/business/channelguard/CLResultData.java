/*
 * Reply read by Jackson. Unknown JSON keys are skipped, and keys that are absent leave alarmType
 * and alarmTime at 0.
 */
package com.melrero.device.reader.business.channelguard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 上报应答（Jackson 反序列化）：报警类型与亮灯时长[ms]
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CLResultData {
	private int alarmType;
	private int alarmTime;

	public int getAlarmType() {
		return alarmType;
	}
	public int getAlarmTime() {
		return alarmTime;
	}
}
