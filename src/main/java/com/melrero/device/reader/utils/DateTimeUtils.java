/*
 * Converts between epoch milliseconds and Date; each method wraps or unwraps the same millisecond
 * count, so a round trip returns its input unchanged.
 */
package com.melrero.device.reader.utils;

import java.util.Date;
import java.util.TimeZone;

/**
 * UTC 毫秒时间与 Date 互转。Date 表示绝对时刻，与时区无关；时区只影响显示。
 */
public class DateTimeUtils {
    public static long UTC(Date date) {
        return date.getTime();
    }

    /**
     * Unboxes utcMs, so a null argument throws NullPointerException.
     */
    public static Date fromUTC(Long utcMs) {
        return new Date(utcMs);
    }

    public static Date fromUtcToTimeZone(long utcMs, TimeZone timeZone) {
        return new Date(utcMs);
    }
}
