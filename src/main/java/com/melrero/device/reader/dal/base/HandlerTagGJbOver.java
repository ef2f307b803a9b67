/*
 * Callback taking a command string and a LogBaseGJbOver record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.LogBaseGJbOver;

public interface HandlerTagGJbOver {
    void log(String cmd,LogBaseGJbOver info);
}
