/*
 * Callback taking a command string and a LogBaseEpcInfo record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;

/**
 * epc 盘点委托
 */
public interface HandlerTagEpcLog {
    void log(String cmd, LogBaseEpcInfo info);
}
