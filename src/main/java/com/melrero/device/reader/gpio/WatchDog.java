/*
 * Keeps the Linux watchdog device fed. init opens /dev/watchdog if it exists and starts a pool
 * thread that writes "1" every interval milliseconds until dispose clears keepRun. dispose wakes
 * that thread through keepRunWaitObject so it can leave without finishing its wait, then closes
 * the writer.
 */
package com.melrero.device.reader.gpio;

import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class WatchDog {
    private static final String FILE_PATH = "/dev/watchdog";
    private static WatchDog instance;
    private OutputStreamWriter isr;
    private boolean keepRun = false;
    /**
     * Milliseconds between writes; each write to the device restarts its timeout.
     */
    private int interval = 5000;
    private Object keepRunWaitObject = new Object();
    boolean isBusy = false;

    public static WatchDog getInstance() {
        if (instance == null) {
            synchronized (WatchDog.class) {
                if (instance == null) {
                    instance = new WatchDog();
                }
            }
        }
        return instance;
    }

    public void reInit() {
        dispose();
        init();
    }

    public void init() {
        synchronized (WatchDog.class) {
            try {
                if (!this.keepRun) {
                    File dogFile = new File(FILE_PATH);
                    // Without the device nothing starts and nothing is logged; keepRun stays
                    // false, so a later init tries again.
                    if (dogFile.exists()) {
                        if (this.isr == null) {
                            this.isr = new OutputStreamWriter(new FileOutputStream(FILE_PATH));
                        }
                        this.keepRun = true;
                        process();
                        GxwlLog.i("[WatchDog] initNormal success.");
                    }
                }
            } catch (Exception ex) {
                GxwlLog.e("[WatchDog] initNormal error:" + ex.getMessage());
            }
        }
    }

    public void dispose() {
        synchronized (WatchDog.class) {
            try {
                this.keepRun = false;
                synchronized (this.keepRunWaitObject) {
                    this.keepRunWaitObject.notify();
                }
                if (this.isr != null) {
                    this.isr.close();
                    this.isr = null;
                }
                // Gives the woken thread 100 ms to see keepRun cleared; the loop reads keepRun and
                // isr without taking the WatchDog.class lock.
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
    }

    private void process() {
        if (!this.isBusy) {
            this.isBusy = true;
            ThreadPoolUtils.run(new Runnable() {
                public void run() {
                    while (true) {
                        if (!WatchDog.this.keepRun) {
                            break;
                        }
                        try {
                            // Write errors are ignored, including writes to a writer that dispose
                            // has closed or set to null; the loop keeps going until keepRun is
                            // false.
                            WatchDog.this.isr.write("1");
                            WatchDog.this.isr.flush();
                        } catch (Exception e) {
                        }
                        try {
                            synchronized (WatchDog.this.keepRunWaitObject) {
                                WatchDog.this.keepRunWaitObject.wait(WatchDog.this.interval);
                            }
                        } catch (Exception e2) {
                        }
                    }
                    WatchDog.this.isBusy = false;
                }
            });
        }
    }
}
