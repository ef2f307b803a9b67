/*
 * Callback that BaseSerialClient's dispatching thread calls with each parsed Message.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.protocol.gxwl.Message;

/**
 * 消息接收委托
 */
interface HandlerBaseMsgRecv {
    void received(Message msg);
}
