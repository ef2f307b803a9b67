/*
 * Callback taking a command string and a LogBaseAntCheck record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.LogBaseAntCheck;

public interface HandlerAntCheck {
    void log(String cmd, LogBaseAntCheck info);
}
