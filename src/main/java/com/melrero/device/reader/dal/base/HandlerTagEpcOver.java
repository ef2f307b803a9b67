/*
 * Callback taking a command string and a LogBaseEpcOver record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;

/**
 * epc 盘点后结束标记
 */
public interface HandlerTagEpcOver {
    void log(String cmd, LogBaseEpcOver info);
}
