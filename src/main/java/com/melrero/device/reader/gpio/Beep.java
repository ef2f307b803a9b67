/*
 * Drives a buzzer by writing "1" and then "0" to a sysfs LED brightness file. The constructor
 * starts one background loop that waits on lockBeep. Each miniBeep, shortBeep or longBeep call
 * stores a duration in beepTime and notifies that lock, so the loop buzzes that many milliseconds
 * and then notifies lockBeepEnd. Since notify is not queued, a request made while the loop is
 * writing or sleeping is dropped.
 */
package com.melrero.device.reader.gpio;

import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class Beep {

    private static final int SHORT_BEEP_TIME = 250;
    private static final int LONG_BEEP_TIME = 1200;
    private static final int MINI_BEEP_TIME = 80;

    private static Beep instance = null;

    public static Beep getInstance() {
        if (instance == null) {
            synchronized (Beep.class) {
                if (instance == null) {
                    instance = new Beep();
                }
            }
        }
        return instance;
    }

    /**
     * Guards init so one loop starts per instance; the task resets it to false once runBeep
     * returns.
     */
    boolean initialized = false;
    private boolean keepBeep = false;

    public Beep() {
        init();
    }

    private void init() {
        if (!initialized) {
            initialized = true;
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    keepBeep = true;
                    runBeep();
                    initialized = false;
                }
            });
        }
    }

    /**
     * Clearing keepBeep and waking both locks lets a waiting loop finish one pass and then leave
     * at the keepBeep check.
     */
    private void dispose() {
        keepBeep = false;
        synchronized (lockBeep) {
            lockBeep.notify();
        }
        synchronized (lockBeepEnd) {
            lockBeepEnd.notify();
        }
    }

    private Object lockBeep = new Object();
    private Object lockBeepEnd = new Object();

    private int beepTime = SHORT_BEEP_TIME;

    private String beepFilePath = "/sys/class/leds/xbeep/brightness";


    private void runBeep() {
        while (keepBeep) {
            try {
                synchronized (lockBeep) {
                    // Blocks until a beep request or dispose notifies; any exception, including an
                    // interrupt, is swallowed and the loop goes on.
                    lockBeep.wait();
                }
                writeStatus("1", beepFilePath);
                Thread.sleep(beepTime);
                writeStatus("0", beepFilePath);
                synchronized (lockBeepEnd) {
                    lockBeepEnd.notify();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Bypasses the loop and writes the file directly, so on=true leaves the buzzer sounding until
     * a later "0" write.
     */
    public void BeepState(boolean on) {
        if (on) {
            writeStatus("1", beepFilePath);
        } else {
            writeStatus("0", beepFilePath);
        }
    }

    public void normal() {
        shortBeep();
    }

    /**
     * Blocks the caller about 2 s: the second request comes 2000 ms after the first, and a long
     * beep lasts 1200 ms, leaving roughly 800 ms of silence between them.
     */
    public void err() {
        try {
            longBeep();
            Thread.sleep(2000);
            longBeep();
        } catch (Exception ex) {
        }
    }


    public void miniBeep() {
        synchronized (Beep.class) {
            try {
                beepTime = MINI_BEEP_TIME;
                synchronized (lockBeep) {
                    lockBeep.notify();
                }
            } catch (Exception ex) {
            }
        }
    }

    public void shortBeep() {
        synchronized (Beep.class) {
            try {

                beepTime = SHORT_BEEP_TIME;
                synchronized (lockBeep) {
                    lockBeep.notify();
                }
            } catch (Exception ex) {
            }
        }
    }

    public void longBeep() {
        synchronized (Beep.class) {
            try {
                beepTime = LONG_BEEP_TIME;
                synchronized (lockBeep) {
                    lockBeep.notify();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Opens the file afresh for each write; a failure is logged, not thrown, and the finally block
     * closes whatever is still open.
     */
    private void writeStatus(String status, String filePath) {
        synchronized (Beep.class) {
            FileOutputStream out = null;
            OutputStreamWriter writer = null;
            try {
                out = new FileOutputStream(filePath);
                writer = new OutputStreamWriter(out);
                writer.write(status);
                writer.flush();
                writer.close();
                writer = null;
                out.close();
                out = null;
            } catch (Exception ex) {
                GxwlLog.e("[Beep]writeStatus error.");
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }
}
