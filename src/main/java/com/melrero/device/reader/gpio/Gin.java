/*
 * Polls a 16-channel input device, debounces each channel and hands level changes to subscribed
 * handlers. init opens /dev/ioinput, loads the poll interval and debounce count from settings, and
 * starts two pool threads. One is a reader that calls processNormal in a loop until keepRun is
 * cleared; the other is a dispatcher that drains queueGpiInfo and calls triggerGpiLogEvent. The
 * reader and dispatcher share the bounded queue, guarded and signalled through its own monitor,
 * while keepRun, isBusy and the streams change under the Gin.class lock. init does nothing while
 * keepRun is set, so dispose must run before the device is reopened and the settings reread, as
 * reInit does.
 */
package com.melrero.device.reader.gpio;

import com.melrero.device.reader.dal.base.HandlerGpiLog;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class Gin {
    private static final String FILE_PATH = "/dev/ioinput";
    private static Gin instance;
    /**
     * The queue stops accepting once it is past this size; pushGpiInfo offers while size <= 1000,
     * so it can hold 1001 entries.
     */
    private static final int QUEUE_GPI_INFO_SIZE = 1000;
    private FileInputStream fis;
    private InputStreamReader isr;
    private boolean keepRun = false;
    /**
     * Milliseconds the reader waits between polls; init keeps it within 5..5000, falling back to
     * 5.
     */
    private int interval = 5;
    /**
     * Last committed level per channel. -1 means no level is committed yet; getState leaves such
     * channels out, and the first valid reading counts as a change.
     */
    private int[] arrGpiStatus = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Per-channel count of consecutive polls whose reading differs from arrGpiStatus; reset to 0
     * on a matching reading or when a change is committed.
     */
    private int[] arrGpiShake = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Consecutive differing polls needed before a change is committed; 1 means every differing
     * reading commits at once.
     */
    private int shakeCheckCount = 1;
    /**
     * Monitor the reader waits on between polls; dispose notifies it so the reader wakes without
     * sitting out the interval.
     */
    private Object keepRunWaitObject = new Object();
    /**
     * True while a reader thread runs; process starts a thread only when it is false, and the
     * thread clears it as it leaves.
     */
    boolean isBusy = false;
    /**
     * One character per channel, sized from arrGpiStatus, so a complete read fills exactly 16
     * slots.
     */
    char[] chrBuff = new char[this.arrGpiStatus.length];
    /**
     * Hand-off from the reader to the dispatcher; its own monitor guards every access and carries
     * the wait/notify.
     */
    private Queue<LogGpiInfo> queueGpiInfo = new LinkedList<>();
    private boolean keepProcessGpiInfo = false;
    private ArrayList<HandlerGpiLog> onGpiLog = new ArrayList<>();

    public static Gin getInstance() {
        if (instance == null) {
            synchronized (Gin.class) {
                if (instance == null) {
                    instance = new Gin();
                }
            }
        }
        return instance;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void init() {
        synchronized (Gin.class) {
            try {
                if (!this.keepRun) {
                    if (this.isr == null) {
                        if (this.fis == null) {
                            // dispose closes and nulls both the stream and the reader, so the next
                            // init reopens the device.
                            this.fis = new FileInputStream(FILE_PATH);
                        }
                        this.isr = new InputStreamReader(this.fis);
                    }
                    try {
                        // Any parse failure jumps to the empty catch and keeps the current values,
                        // and a bad GpiCheckInterval also skips GpiCheckShakeCount. Example: a
                        // setting of 2 is outside 5..5000 and becomes 5.
                        this.interval = Integer.parseInt(Settings.getUseSettingItem("GpiCheckInterval").Value);
                        if (this.interval > 5000 || this.interval < 5) {
                            this.interval = 5;
                        }
                        this.shakeCheckCount = Integer.parseInt(Settings.getUseSettingItem("GpiCheckShakeCount").Value);
                        if (this.shakeCheckCount < 1) {
                            this.shakeCheckCount = 1;
                        }
                    } catch (Exception ex) {
                    }
                    this.keepRun = true;
                    process();
                    processGpiInfo();
                    GxwlLog.i("[Wiegand] initNormal success.");
                }
            } catch (Exception ex2) {
                GxwlLog.e("[Wiegand] initNormal error:" + ex2.getMessage());
            }
        }
    }

    public void dispose() {
        synchronized (Gin.class) {
            try {
                this.keepRun = false;
                if (this.isr != null) {
                    this.isr.close();
                    this.isr = null;
                }
                if (this.fis != null) {
                    this.fis.close();
                    this.fis = null;
                }
                synchronized (this.keepRunWaitObject) {
                    this.keepRunWaitObject.notify();
                }
                synchronized (this.queueGpiInfo) {
                    this.queueGpiInfo.notify();
                }
                // Gives the woken threads 50 ms to act; the reader cannot test keepRun until this
                // method releases the Gin.class lock.
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
    }

    public void reInit() {
        dispose();
        init();
    }

    private void process() {
        if (!this.isBusy) {
            this.isBusy = true;
            ThreadPoolUtils.run(new Runnable() {
                public void run() {
                    while (true) {
                        // init sets keepRun and calls process() under this lock: the reader either
                        // goes on or has cleared isBusy, so init starts a new one
                        synchronized (Gin.class) {
                            if (!Gin.this.keepRun) {
                                Gin.this.isBusy = false;
                                break;
                            }
                        }
                        Gin.this.processNormal();
                    }
                }
            });
        }
    }

    private void processGpiInfo() {
        // Starts the dispatcher only once; dispose does not clear keepProcessGpiInfo, so later
        // init calls keep using the running one.
        if (!this.keepProcessGpiInfo) {
            this.keepProcessGpiInfo = true;
            ThreadPoolUtils.run(new Runnable() {
                public void run() {
                    while (true) {
                        if (!Gin.this.keepProcessGpiInfo) {
                            return;
                        }
                        try {
                            LogGpiInfo msg = null;
                            synchronized (Gin.this.queueGpiInfo) {
                                // After a wait the loop polls on its next pass. The handler call
                                // runs outside the queue lock, so pushGpiInfo is not held up by
                                // slow handlers.
                                if (Gin.this.queueGpiInfo.size() <= 0) {
                                    Gin.this.queueGpiInfo.wait();
                                } else {
                                    msg = Gin.this.queueGpiInfo.poll();
                                }
                            }
                            if (msg != null) {
                                Gin.this.triggerGpiLogEvent(msg);
                            }
                        } catch (Exception ex) {
                            // On any failure, including an interrupted wait, the loop pauses one
                            // second before retrying so that a repeating error does not spin.
                            try {
                                Thread.sleep(1000L);
                            } catch (Exception e) {
                            }
                            GxwlLog.e("[BusEas]startProcessEas error.");
                        }
                    }
                }
            });
        }
    }

    private void pushGpiInfo(LogGpiInfo msg) {
        try {
            synchronized (this.queueGpiInfo) {
                // Drops the message when the queue is full but still notifies, waking the
                // dispatcher to drain it.
                if (this.queueGpiInfo.size() <= QUEUE_GPI_INFO_SIZE) {
                    this.queueGpiInfo.offer(msg);
                }
                this.queueGpiInfo.notify();
            }
        } catch (Exception e) {
        }
    }

    /**
     * One poll reads a 16-character snapshot, debounces each channel, queues committed changes and
     * then waits out the interval. A short read skips the snapshot, and 'X' marks a channel to
     * ignore. Any other character is parsed as one digit; a non-digit throws and ends this pass in
     * the catch.
     */
    private void processNormal() {
        try {
            if (this.isr != null) {
                int rLen = this.isr.read(this.chrBuff);
                if (rLen == this.chrBuff.length) {
                    for (int i = 0; i < this.chrBuff.length; i++) {
                        if (this.chrBuff[i] != 'X') {
                            int nStatus = Integer.parseInt("" + this.chrBuff[i]);
                            if (this.arrGpiStatus[i] != nStatus) {
                                this.arrGpiShake[i] = this.arrGpiShake[i] + 1;
                                // Example with shakeCheckCount 3 and stored 0: reads 1,1,1 commit
                                // 1 on the third read, while reads 1,0,1 reset at the 0 and commit
                                // nothing.
                                if (this.arrGpiShake[i] >= this.shakeCheckCount) {
                                    this.arrGpiShake[i] = 0;
                                    this.arrGpiStatus[i] = nStatus;
                                    LogGpiInfo msg = new LogGpiInfo();
                                    // The index is the 0-based position of the channel in the
                                    // snapshot.
                                    msg.setIndex(i);
                                    msg.setLevel(nStatus);
                                    // Any level other than 1 is reported as falling.
                                    if (nStatus == 1) {
                                        msg.setRisingFalling(1);
                                    } else {
                                        msg.setRisingFalling(0);
                                    }
                                    pushGpiInfo(msg);
                                }
                            } else {
                                this.arrGpiShake[i] = 0;
                            }
                        }
                    }
                }
            }
            synchronized (this.keepRunWaitObject) {
                this.keepRunWaitObject.wait(this.interval);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works like processNormal without debounce. It drops the first two characters, so snapshot
     * position 2 is compared with arrGpiStatus[0], and it calls the handlers directly on the
     * reading thread instead of queueing.
     */
    private void processInterface() {
        try {
            if (this.isr != null) {
                int rLen = this.isr.read(this.chrBuff);
                if (rLen == this.chrBuff.length) {
                    // skip the first two channels
                    char[] chrInterfaceBuff = new char[(this.chrBuff.length - 2)];
                    System.arraycopy(this.chrBuff, 2, chrInterfaceBuff, 0, chrInterfaceBuff.length);
                    for (int i = 0; i < chrInterfaceBuff.length; i++) {
                        if (chrInterfaceBuff[i] != 'X') {
                            int nStatus = Integer.parseInt("" + chrInterfaceBuff[i]);
                            if (this.arrGpiStatus[i] != nStatus) {
                                this.arrGpiStatus[i] = nStatus;
                                LogGpiInfo msg = new LogGpiInfo();
                                msg.setIndex(i);
                                msg.setLevel(nStatus);
                                if (nStatus == 1) {
                                    msg.setRisingFalling(1);
                                } else {
                                    msg.setRisingFalling(0);
                                }
                                triggerGpiLogEvent(msg);
                            }
                        }
                    }
                }
            }
            synchronized (this.keepRunWaitObject) {
                this.keepRunWaitObject.wait(this.interval);
            }
        } catch (Exception e) {
            // On failure it still waits one interval before returning, so a caller's loop stays
            // paced.
            try {
                Thread.sleep(this.interval);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Returns channel levels keyed from 1 and leaves out channels never committed; for example,
     * arrGpiStatus {1, -1, 0, ...} gives {1=1, 3=0}.
     */
    public HashMap<Integer, Integer> getState() {
        HashMap<Integer, Integer> rt = new HashMap<>();
        int[] arrStatus;
        synchronized (Gin.class) {
            arrStatus = this.arrGpiStatus;
        }
        int length = arrStatus.length;
        for (int i = 1; i <= length; i++) {
            if (-1 < arrStatus[i - 1]) {
                rt.put(i, arrStatus[i - 1]);
            }
        }
        return rt;
    }

    /**
     * Calls each subscriber in order, with an empty first argument, while holding the list lock,
     * so subscribe and unsubscribe wait until it finishes. An exception from one handler ends the
     * pass silently, and later handlers miss that message.
     */
    public void triggerGpiLogEvent(LogGpiInfo msg) {
        try {
            if (this.onGpiLog != null) {
                synchronized (this.onGpiLog) {
                    for (HandlerGpiLog log : this.onGpiLog) {
                        log.log("", msg);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Duplicates are allowed, so a handler added twice is called twice per message; unsubGpiLog
     * removes one occurrence per call.
     */
    public void subGpiLog(HandlerGpiLog log) {
        if (this.onGpiLog != null) {
            synchronized (this.onGpiLog) {
                this.onGpiLog.add(log);
            }
        }
    }

    public void unsubGpiLog(HandlerGpiLog log) {
        if (this.onGpiLog != null) {
            synchronized (this.onGpiLog) {
                this.onGpiLog.remove(log);
            }
        }
    }
}
