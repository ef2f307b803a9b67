/*
 * Callback taking a command string and a LogBase6bInfo record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.LogBase6bInfo;

/**
 * 6b标签盘点
 */
public interface HandlerTag6bLog {
    void log(String cmd, LogBase6bInfo info);
}
