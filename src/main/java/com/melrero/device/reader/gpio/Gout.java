/*
 * Drives output lines by writing 0 or 1 to sysfs LED brightness files: relayN files for the
 * outputs, and narmrst for a timed low pulse. Each action goes through writeStatus, which opens,
 * writes and closes the file under the Gout.class lock. The _old methods make the same writes as
 * echo commands through ShellExecute.
 */
package com.melrero.device.reader.gpio;

import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.ShellExecute;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class Gout {
    private static Gout instance = null;

    public static Gout getInstance() {
        if (instance == null) {
            synchronized (Gout.class) {
                if (instance == null) {
                    instance = new Gout();
                }
            }
        }
        return instance;
    }

    public void onOff_old(int index, int onOff) {
        String cmdStr;
        if (onOff == 0) {
            cmdStr = "echo 0 > /sys/class/leds/relay" + index + "/brightness";
        } else {
            cmdStr = "echo 1 > /sys/class/leds/relay" + index + "/brightness";
        }
        ShellExecute.getInstance().exeCmd(cmdStr);
    }

    /**
     * Any non-zero onOff writes 1. The index goes into the path unchecked, so a missing relay file
     * only logs an error in writeStatus.
     */
    public void onOff(int index, int onOff) {
        if (onOff == 0) {
            writeStatus("0", "/sys/class/leds/relay" + index + "/brightness");
        } else {
            writeStatus("1", "/sys/class/leds/relay" + index + "/brightness");
        }
    }

    public void restoreDefaultBase_old() {
        try {
            String cmdStr = "echo 0 > /sys/class/leds/narmrst/brightness";
            ShellExecute.getInstance().exeCmd(cmdStr);
            Thread.sleep(115);
            cmdStr = "echo 1 > /sys/class/leds/narmrst/brightness";
            ShellExecute.getInstance().exeCmd(cmdStr);
        } catch (Exception e) {
        }
    }

    /**
     * Holds narmrst at 0 for 115 ms, then returns it to 1; resetBase does the same with a 1000 ms
     * hold. The lock covers each write separately, so another write can land during the hold, and
     * an interrupted sleep skips the write of 1.
     */
    public void restoreDefaultBase() {
        try {
            writeStatus("0", "/sys/class/leds/narmrst/brightness");
            Thread.sleep(115);
            writeStatus("1", "/sys/class/leds/narmrst/brightness");
        } catch (Exception e) {
        }
    }

    public void resetBase_old() {
        try {
            String cmdStr = "echo 0 > /sys/class/leds/narmrst/brightness";
            ShellExecute.getInstance().exeCmd(cmdStr);
            Thread.sleep(1000);
            cmdStr = "echo 1 > /sys/class/leds/narmrst/brightness";
            ShellExecute.getInstance().exeCmd(cmdStr);
        } catch (Exception e) {
        }
    }

    public void resetBase() {
        try {
            writeStatus("0", "/sys/class/leds/narmrst/brightness");
            Thread.sleep(1000);
            writeStatus("1", "/sys/class/leds/narmrst/brightness");
        } catch (Exception e) {
        }
    }

    /**
     * Writes status to filePath and logs failures without throwing. Both streams are nulled after
     * a successful close, so the finally block closes only what an exception left open.
     */
    private void writeStatus(String status, String filePath) {
        synchronized (Gout.class) {
            FileOutputStream fos = null;
            OutputStreamWriter osr = null;
            try {
                fos = new FileOutputStream(filePath);
                osr = new OutputStreamWriter(fos);
                osr.write(status);
                osr.flush();
                osr.close();
                osr = null;
                fos.close();
                fos = null;
            } catch (Exception e) {
                GxwlLog.e("[Gout]writeStatus error.");
            } finally {
                try {
                    if (osr != null) {
                        osr.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }
}
