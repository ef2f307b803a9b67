/*
 * Drives three general-purpose outputs from tag reads while the NxpAntennaLed setting is on. init
 * subscribes a tag-log handler, starts one keeper thread for each of outputs 2 and 3, and switches
 * output 1 on. dispose undoes this: it clears isWorking, wakes both keepers, unsubscribes and
 * switches output 1 off. A successful read (result 0) on antenna 1 notifies the output 2 keeper,
 * and one on antenna 2 notifies the output 3 keeper. A keeper switches its output on when notified
 * and off once a full keep time passes with no further notification, so the output stays lit
 * through a steady stream of reads.
 */
package com.melrero.device.reader.business;

import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.dal.base.HandlerTagEpcLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcOver;
import com.melrero.device.reader.gpio.Gout;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;

public class BusNxpAntennaLed {
    private static BusNxpAntennaLed instance = null;

    /**
     * Lazily creates the single shared instance under the class lock.
     */
    public static BusNxpAntennaLed getInstance() {
        if (instance == null) {
            synchronized (BusNxpAntennaLed.class) {
                if (instance == null) {
                    instance = new BusNxpAntennaLed();
                }
            }
        }
        return instance;
    }

    /**
     * Gates both keeper loops and the log handler; only init sets it, after the setting check, and
     * dispose clears it before waking the keepers so they see it when they loop again.
     */
    private boolean isWorking = false;

    /**
     * dispose clears isWorking first, so init passes its guard again and rereads the NxpAntennaLed
     * setting.
     */
    public void reInit() {
        try {
            dispose();
            init();
        } catch (Exception ex) {

        }
    }

    public void init() {
        try {
            // The guard stops a second init from subscribing the handler twice and starting a
            // second pair of keeper threads.
            if (isWorking == false) {
                // A value of 0 leaves the feature off with nothing subscribed or started; a
                // non-numeric value throws, the exception is swallowed, and the feature also stays
                // off.
                int iOnOff = Integer.parseInt(Settings.getUseSettingItem("NxpAntennaLed").Value);
                if (iOnOff == 0) {
                    return;
                }
                isWorking = true;
                subEvent();
                runGpo2Keep();
                runGpo3Keep();
                Gout.getInstance().onOff(gpo1Index, 1);
            }
        } catch (Exception ex) {

        }
    }

    public void dispose() {
        try {
            isWorking = false;
            // Each notify wakes a keeper from whichever wait it is in; with isWorking already
            // false, the keeper finishes its current pass with its output off and both of its
            // loops exit.
            synchronized (lockGpo2) {
                lockGpo2.notify();
            }
            synchronized (lockGpo3) {
                lockGpo3.notify();
            }
            unsubEvent();
            Gout.getInstance().onOff(gpo1Index, 0);
        } catch (Exception ex) {

        }
    }

    private int gpo1Index = 1;

    private Object lockGpo2 = new Object();
    private long gpo2KeepTime = 700;
    private int gpo2Index = 2;

    /**
     * Keeper for output 2: it waits without a timeout for the first notification from gpo2Keep,
     * switches the output on, then repeats timed waits of gpo2KeepTime ms.
     */
    public void runGpo2Keep() {
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while (isWorking) {
                    try {
                        synchronized (lockGpo2) {
                            lockGpo2.wait();
                        }
                        Gout.getInstance().onOff(gpo2Index, 1);
                        // keep the output on while new notifications arrive within the keep time
                        while (isWorking) {
                            synchronized (lockGpo2) {
                                long waitStart = SystemClock.now();
                                lockGpo2.wait(gpo2KeepTime);
                                long waitEnd = SystemClock.now();
                                // A wait that returns early was cut short by another notification,
                                // so the output stays on; only a wait that lasts the full keep
                                // time ends the on period. Example: reads at 0 ms and 300 ms, then
                                // none: the first timed wait returns at 300 ms, the next times out
                                // at 1000 ms, and the output goes off then.
                                if (waitEnd - waitStart >= gpo2KeepTime) {
                                    break;
                                }
                            }
                        }
                        Gout.getInstance().onOff(gpo2Index, 0);
                    } catch (Exception ex) {
                        // After a failure the loop pauses for one second before it waits again.
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex1) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Called for each matching read; notify wakes the output 2 keeper only if it is inside a wait
     * on lockGpo2 at that moment.
     */
    public void gpo2Keep() {
        try {
            synchronized (lockGpo2) {
                lockGpo2.notify();
            }
        } catch (Exception ex) {
        }
    }

    private Object lockGpo3 = new Object();
    private long gpo3KeepTime = 700;
    private int gpo3Index = 3;

    /**
     * Same keeper as runGpo2Keep, but for output 3, and a failure goes straight back to waiting
     * with no pause.
     */
    public void runGpo3Keep() {
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while (isWorking) {
                    try {
                        synchronized (lockGpo3) {
                            lockGpo3.wait();
                        }
                        Gout.getInstance().onOff(gpo3Index, 1);
                        // keep the output on while new notifications arrive within the keep time
                        while (isWorking) {
                            synchronized (lockGpo3) {
                                long waitStart = SystemClock.now();
                                lockGpo3.wait(gpo3KeepTime);
                                long waitEnd = SystemClock.now();
                                if (waitEnd - waitStart >= gpo3KeepTime) {
                                    break;
                                }
                            }
                        }
                        Gout.getInstance().onOff(gpo3Index, 0);
                    } catch (Exception ex) {

                    }
                }
            }
        });
    }

    public void gpo3Keep() {
        try {
            synchronized (lockGpo3) {
                lockGpo3.notify();
            }
        } catch (Exception ex) {
        }
    }

    HandlerTagEpcLog hEpcLog = new HandlerTagEpcLog() {
        @Override
        public void log(String readerName, LogBaseEpcInfo info) {
            try {
                // Reads that arrive after dispose has cleared isWorking are ignored; non-zero
                // results and antenna ids other than 1 and 2 drive no output.
                if (info != null && isWorking) {
                    if (info.getResult() == 0) {
                        if (info.getAntId() == 1) {
                            gpo2Keep();
                        } else if (info.getAntId() == 2) {
                            gpo3Keep();
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    };

    public void subEvent() {
        // Subscribe and unsubscribe are serialized on the BusChannelGuard class monitor.
        synchronized (BusChannelGuard.class) {
            GxBase.getInstance().subTagEpcLog(hEpcLog);
        }
    }

    public void unsubEvent() {
        synchronized (BusChannelGuard.class) {
            GxBase.getInstance().unsubTagEpcLog(hEpcLog);
        }
    }

    HandlerTagEpcOver hEpcLogOver = new HandlerTagEpcOver() {
        @Override
        public void log(String readerName, LogBaseEpcOver info) {

        }
    };
}
