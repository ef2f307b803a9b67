/*
 * Callback taking a command string and a LogBaseMcuTemperature record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.LogBaseMcuTemperature;

public interface HandlerMcuTemperature {
    void log(String cmd, LogBaseMcuTemperature info);
}
