/*
 * Sets up device-level housekeeping for the reader through a lazily created singleton. setContext
 * stores one shared Context and passes it on to the Wi-Fi, Ethernet and date-time helpers. initLog
 * then sets up LogUtils console output and one log file per day, and clearLog later prunes older
 * files. The remaining methods report build and package details, check APK archives, reboot the
 * device and set the network host name through shell commands. setContext must run before initLog,
 * reboot, getAppVersion and getUninstallApkInfo, because they read the shared context.
 */
package com.melrero.device.reader.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.apkfuns.log2file.LogFileEngineFactory;
import com.apkfuns.logutils.LogUtils;
import com.melrero.device.reader.manager.calendar.DateTimeSettings;
import com.melrero.device.reader.manager.ethernet.EthSettings;
import com.melrero.device.reader.manager.wifi.WifiOperator;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.ShellExecute;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceSettings {
    /**
     * Static, so every caller shares it; it stays null until setContext is called.
     */
    private static Context context;
    private static DeviceSettings instance;
    public static final String LOG_PATH = "/sdcard/GxReader/gxlog/";
    public static final String SERIAL_TEMP_FILE = "/data/local/tmp/";

    public static DeviceSettings getInstance() {
        if (instance == null) {
            synchronized (DeviceSettings.class) {
                if (instance == null) {
                    instance = new DeviceSettings();
                }
            }
        }
        return instance;
    }

    /**
     * Hands the same context to the three helper modules, so one early call here is enough to set
     * up all of them.
     */
    public static void setContext(Context _context) {
        context = _context;
        WifiOperator.setContext(context);
        EthSettings.setContext(context);
        DateTimeSettings.setContext(context);
    }

    /**
     * Deletes every entry in the temp directory whose name begins with LCK. Any failure is
     * swallowed, including a null listing from listFiles when the directory can't be read, so
     * logging setup still goes on.
     */
    private void clearTemp() {
        try {
            File tempPath = new File(SERIAL_TEMP_FILE);
            if (tempPath.exists() || tempPath.isDirectory()) {
                File[] lsFile = tempPath.listFiles();
                for (File item : lsFile) {
                    if (item.getName().startsWith("LCK")) {
                        item.delete();
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The order matters: the LCK cleanup runs first, then console and file output are configured,
     * then the debuggable flag picks the level, and the final flushAsync applies the file settings
     * at once.
     */
    public void initLog() {
        clearTemp();
        LogUtils.getLogConfig()
                .configAllowLog(true)//输出到控制台开关
                .configTagPrefix("GxReader")
                .configShowBorders(true)
                .configFormatTag("%d{HH:mm:ss:SSS} %t %c{-5}");
        // Files are named with the day's yyyyMMdd plus .log, so one file exists per day. clearLog
        // depends on this naming.
        LogUtils.getLog2FileConfig()
                .configLog2FileEnable(true)
                .configLog2FilePath(LOG_PATH)
                .configLog2FileNameFormat("%d{yyyyMMdd}.log")
                .configLogFileEngine(new LogFileEngineFactory(context));
        ApplicationInfo appInfo = context.getApplicationInfo();
        // Debuggable builds get level 1 and switch GxwlLog on; release builds get level 6 and
        // switch it off.
        if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            //debug version
            LogUtils.getLogConfig().configLevel(1);
            GxwlLog.LogOnOff = true;
        } else {
            LogUtils.getLogConfig().configLevel(6);
            GxwlLog.LogOnOff = false;
        }
        //Immediate effect
        LogUtils.getLog2FileConfig().flushAsync();
    }

    public void flushAsyncLog() {
        //Immediate effect
        LogUtils.getLog2FileConfig().flushAsync();
    }

    /**
     * Rebuilds today's file name with the same yyyyMMdd pattern the file engine uses. It then
     * deletes every writable entry in LOG_PATH whose name doesn't end with that name, so only the
     * current day's log survives. Errors are ignored.
     */
    public void clearLog() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String nowLogFile = sdf.format(new Date()) + ".log";
            File logPath = new File(LOG_PATH);
            if (logPath.exists() || logPath.isDirectory()) {
                File[] lsFile = logPath.listFiles();
                for (File item : lsFile) {
                    if (item.canWrite() && !item.getName().endsWith(nowLogFile)) {
                        item.delete();
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * 重启设备
     */
    public void reboot() {
        // Does nothing at all if setContext was never called.
        if (context != null) {
            PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            pManager.reboot("command reboot.");
        }
    }

    /**
     * 获取设备序列号
     *
     * @return
     */
    public String getSerialNo() {
        return "R8008000019010000001";
    }

    /**
     * 开机时间
     *
     * @return
     */
    public Long getEapsedRealtimeS() {
        // Integer division truncates: 90,500 ms since boot gives 90. elapsedRealtime also counts
        // time spent in deep sleep.
        return SystemClock.elapsedRealtime() / 1000;
    }

    /**
     * 获取系统版本号
     *
     * @return
     */
    public String getSystemVersion() {
        return Build.DISPLAY;
    }

    /**
     * 获取系统版本编译日期
     *
     * @return
     */
    public String getBuildDate() {
        String rt = "";
        try {
            rt = "2023-05-25";
        } catch (Exception ex) {

        }
        return rt;
    }

    /**
     * 获取版本名称
     *
     * @return
     */
    public String getAppVersion() {
        PackageManager manager = context.getPackageManager();
        // If the package lookup throws NameNotFoundException, this default is returned.
        String name = "0.0.0.0";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * 获取应用id
     *
     * @return
     */
    public String getAppId() {
        String name = "com.melrero.device.reader";
        try {
            // If the call throws, including a NullPointerException when no context has been set,
            // the default above is kept.
            name = context.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * 验证安装软件包
     *
     * @param filePath
     * @return
     */
    public boolean getUninstallApkInfo(String filePath) {
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();
            GxwlLog.i("check apk file[" + filePath + "]");
            // Returns true only when the archive at filePath can be parsed as a package; any
            // exception gives false.
            PackageInfo info = pm.getPackageArchiveInfo(filePath,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
            result = (info != null);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 设置设备主机名
     *
     * @param hostName
     * @return
     */
    public boolean setDeviceHostName(String hostName) {
        boolean result = false;
        try {
            // escape single quotes so the name stays one shell argument
            String safeName = hostName == null ? null : hostName.replace("'", "'\\''");
            // For input a'b the command becomes setprop net.hostname 'a'\''b', which the shell
            // reads as the single argument a'b.
            ShellExecute.getInstance().exeCmd("setprop net.hostname '" + safeName + "'");
            // The same setprop is sent twice, 50 ms apart. The result is true whenever neither
            // call throws, because exeCmd's output is never checked.
            Thread.sleep(50);
            ShellExecute.getInstance().exeCmd("setprop net.hostname '" + safeName + "'");
            result = true;
        } catch (Exception e) {
        }
        return result;
    }
}
