/*
 * Lets threads block until another thread signals. The flag stays up after set, so every waiter
 * and every later waitOne passes until reset, and all access runs under the object's monitor.
 */
package com.melrero.device.reader.utils;

/**
 * 手动复位事件：set 后所有等待者放行，直到 reset。
 */
public class ManualResetEvent {
    private boolean signaled;

    public ManualResetEvent(boolean initialState) {
        signaled = initialState;
    }

    public synchronized void set() {
        signaled = true;
        notifyAll();
    }

    public synchronized void reset() {
        signaled = false;
    }

    /** 最多等待 timeout 毫秒，返回是否已置位。 */
    public synchronized boolean waitOne(int timeout) {
        // The deadline is fixed once and the time left is recomputed after each wake-up, so
        // spurious or early wake-ups never stretch the wait. A timeout of 0 or less returns the
        // current state at once.
        long end = System.currentTimeMillis() + timeout;
        try {
            for (long left = timeout; !signaled && left > 0; left = end - System.currentTimeMillis()) wait(left);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; the interrupt flag is restored and the current
            // state is returned.
            Thread.currentThread().interrupt();
        }
        return signaled;
    }
}
