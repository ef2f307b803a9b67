/*
 * Callback taking a command string and a LogBaseGJbInfo record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.LogBaseGJbInfo;

public interface HandlerTagGJbLog {
    void log(String cmd, LogBaseGJbInfo info);
}
