/*
 * Callback that BaseSerialClient's receiving thread calls with raw chunks in transport mode.
 */
package com.melrero.device.reader.dal.base;

/**
 * 字节接收委托
 */
public interface HandlerBaseRecv {
    void received(byte [] data);
}
