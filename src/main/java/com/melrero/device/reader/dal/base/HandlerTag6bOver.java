/*
 * Callback taking a command string and a LogBase6bOver record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.LogBase6bOver;

public interface HandlerTag6bOver {
    void log(String cmd, LogBase6bOver info);
}
