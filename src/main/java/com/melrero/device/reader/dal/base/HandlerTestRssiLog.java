/*
 * Callback taking a command string and a LogTestRssiDetection record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.LogTestRssiDetection;

/**
 * 测试rssi 返回数据
 */
public interface HandlerTestRssiLog {
    void log(String cmd, LogTestRssiDetection info);
}
