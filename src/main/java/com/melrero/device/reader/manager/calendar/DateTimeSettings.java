/*
 * Sets the system clock through AlarmManager. The singleton stays null until setContext has been
 * called with a non-null context, so setContext must come first; setDateTime then uses that stored
 * context.
 */
package com.melrero.device.reader.manager.calendar;

import android.app.AlarmManager;
import android.content.Context;

import java.util.Date;

/**
 * 系统时间设置
 */
public class DateTimeSettings {
    private static DateTimeSettings instance = null;
    private static Context context = null;

    public static DateTimeSettings getInstance() {
        if (instance == null && context != null) {
            synchronized (DateTimeSettings.class) {
                if (instance == null && context != null) {
                    instance = new DateTimeSettings();
                }
            }
        }
        return instance;
    }

    public static void setContext(Context _context) {
        context = _context;
    }

    /**
     * 设置系统时间（需要 SET_TIME 权限）
     */
    public void setDateTime(Date date) {
        // Passes the date's epoch milliseconds to AlarmManager; a null date throws here.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setTime(date.getTime());
    }
}
