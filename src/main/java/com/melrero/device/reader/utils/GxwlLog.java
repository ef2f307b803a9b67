/*
 * Static logging front end over LogUtils: i and d print only while LogOnOff is true, and e always
 * prints; each method turns a null message into the text "null" through String.valueOf.
 */
package com.melrero.device.reader.utils;

import com.apkfuns.logutils.LogUtils;

/**
 * 日志输出(控制台及日志文件, 由 DeviceSettings.initLog 配置)。LogOnOff 由 DeviceSettings 按 debug/release 设置，关闭时只输出错误日志。
 */
public class GxwlLog {
    public static boolean LogOnOff = true;

    public static void i(String msg) {
        if (LogOnOff) LogUtils.i(String.valueOf(msg));
    }

    public static void d(String msg) {
        if (LogOnOff) LogUtils.d(String.valueOf(msg));
    }

    public static void e(String msg) {
        LogUtils.e(String.valueOf(msg));
    }
}
