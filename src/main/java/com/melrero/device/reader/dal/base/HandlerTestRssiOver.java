/*
 * Callback taking a command string and a LogTestRssiOver record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.LogTestRssiOver;

public interface HandlerTestRssiOver {
    void log(String cmd, LogTestRssiOver info);
}
