/*
 * Callback taking a command string and a LogBaseGbOver record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.LogBaseGbOver;

public interface HandlerTagGbOver {
    void log(String cmd, LogBaseGbOver info);
}
