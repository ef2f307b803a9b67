/*
 * Wall-clock time, so intervals measured with it follow any change to the system clock.
 */
package com.melrero.device.reader.utils;

/**
 * 当前时间（毫秒，UTC 纪元起），既用作时间戳也用于计算间隔。
 */
public class SystemClock {
    public static long now() {
        return System.currentTimeMillis();
    }
}
