/*
 * Drives one general-purpose output as a timed alarm: a worker thread switches it on when alarm()
 * signals and off once keepAlarmTime passes with no new signal. init() reads the output number and
 * hold time from settings and runs from the constructor. The worker starts only when the hold time
 * is above zero. runAlarmGx() is the inverted form, holding the output at 1 and pulling it to 0
 * during an alarm, and dispose() wakes and ends the worker.
 */
package com.melrero.device.reader.business;

import com.melrero.device.reader.gpio.Gout;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;

public class BusAlarm {
    private static BusAlarm instance;
    private boolean keepAlarm = false;
    private Object waitAlarm = new Object();
    private int gpoIndex=1;
    /**
     * Hold time in milliseconds once init() has run; the setting itself is given in seconds.
     */
    private long keepAlarmTime=1000;
    public static BusAlarm getInstance() {
        if (instance == null) {
            synchronized (BusAlarm.class) {
                if (instance == null) {
                    instance = new BusAlarm();
                }
            }
        }
        return instance;
    }
    public BusAlarm(){
        init();
    }

    public void init() {
        try {
            // If parsing fails, the exception skips the rest of this block and the fields keep
            // their earlier values, which on first use are output 1 and 1000 ms.
            gpoIndex=Integer.parseInt(Settings.getUseSettingItem("BusAlarmGpoIndex").Value);
            keepAlarmTime=Integer.parseInt(Settings.getUseSettingItem("BusAlarmKeep").Value);
            if (keepAlarmTime<0){
                keepAlarmTime=0;
            }
            // Example: a BusAlarmKeep of 3 gives 3000 ms, while -2 is clamped to 0, and then no
            // worker is started.
            keepAlarmTime=keepAlarmTime*1000;
        } catch (Exception ex) {
        }
        try {
            if (keepAlarmTime>0){
                runAlarm();
            }
        } catch (Exception ex) {
        }
    }

    public void reInit() {
        dispose();
        init();
    }

    public void runAlarm() {
        keepAlarm = true;
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while (keepAlarm) {
                    try {
                        // An alarm() sent before this wait is reached is not remembered, because
                        // notify only wakes a thread that is already waiting.
                        synchronized (waitAlarm) {
                            waitAlarm.wait();
                        }
                        Gout.getInstance().onOff(gpoIndex, 1);

                        // A wait that ends early, from another alarm() or from dispose(), starts a
                        // new full hold. Example: with a 3000 ms hold and alarms at 0 and 2000 ms,
                        // the output goes off near 5000 ms.
                        while (keepAlarm) {
                            synchronized (waitAlarm) {
                                long s=SystemClock.now();
                                waitAlarm.wait(keepAlarmTime);
                                long e=SystemClock.now();
                                if (e-s<keepAlarmTime){
                                    continue;
                                }
                            }
                            break;
                        }
                        Gout.getInstance().onOff(gpoIndex, 0);

                    } catch (Exception ex) {
                    }
                }
                keepAlarm = false;
            }
        });
    }

    /**
     * Uses the same timing as runAlarm() with reversed levels: the output is set to 1 at start, to
     * 0 for the hold after each alarm(), then back to 1.
     */
    public void runAlarmGx() {

        keepAlarm = true;
        Gout.getInstance().onOff(gpoIndex, 1);
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while (keepAlarm) {
                    try {
                        synchronized (waitAlarm) {
                            waitAlarm.wait();
                        }
                        Gout.getInstance().onOff(gpoIndex, 0);
                        while (keepAlarm) {
                            synchronized (waitAlarm) {
                                long s=SystemClock.now();
                                waitAlarm.wait(keepAlarmTime);
                                long e=SystemClock.now();
                                if (e-s<keepAlarmTime){
                                    continue;
                                }
                            }
                            break;
                        }
                        Gout.getInstance().onOff(gpoIndex, 1);

                    } catch (Exception ex) {
                    }
                }
                keepAlarm = false;
            }
        });
    }
    /**
     * Wakes the worker if it is waiting; during a hold this restarts the hold time. With no worker
     * started (a hold of 0) it has no effect.
     */
    public void alarm() {
        try {
            synchronized (waitAlarm) {
                waitAlarm.notify();
            }
        } catch (Exception ex) {
        }
    }
    /**
     * The 100 ms sleep gives the woken worker time to read keepAlarm as false and leave before
     * reInit() calls init(), which may set it true again.
     */
    public void dispose() {
        try {
            keepAlarm = false;
            synchronized (waitAlarm) {
                waitAlarm.notify();
            }
            Thread.sleep(100);
        } catch (Exception ex) {
        }
    }
}
