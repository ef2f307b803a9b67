/*
 * Callback taking a command string and a LogBaseAntChange record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.LogBaseAntChange;

public interface HandlerAntChange {
    void log(String cmd, LogBaseAntChange info);
}
