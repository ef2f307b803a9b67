/*
 * Listener contract with a single no-argument disconnected notification.
 */
package com.melrero.device.reader.dal;

public interface HandlerBlt {
    void disconnected();
}
