/*
 * Callback taking a command string and a MsgBaseTransportMsg record.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.MsgBaseTransportMsg;

public interface HandlerBaseTransport {
    void log(String cmd, MsgBaseTransportMsg info);
}
