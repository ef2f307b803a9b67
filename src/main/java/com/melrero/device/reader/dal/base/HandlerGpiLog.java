/*
 * Callback taking a command string and a LogGpiInfo record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.gpio.LogGpiInfo;

public interface HandlerGpiLog {
    void log(String cmd, LogGpiInfo info);
}
