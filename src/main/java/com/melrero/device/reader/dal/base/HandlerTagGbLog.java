/*
 * Callback taking a command string and a LogBaseGbInfo record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.LogBaseGbInfo;

public interface HandlerTagGbLog {
    void log(String cmd, LogBaseGbInfo info);
}
