/*
 * Listener contract that receives each decoded protocol Message.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.protocol.gxwl.Message;

public interface HandlerMsgRecv {
    void received(Message msg);
}
