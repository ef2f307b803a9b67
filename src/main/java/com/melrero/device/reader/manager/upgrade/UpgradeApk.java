/*
 * Receives a replacement APK into a staging file, either as numbered chunks pushed by the caller
 * or by an HTTP download, then has the package checked and copies it to the fixed upgrade path.
 * The chunk path is start, then pushData for packages 1, 2, 3 in order, then end; cursor and
 * tmpFileWriter carry that session between calls. The HTTP path runs download and move on a pool
 * thread and reports the outcome with an unsolicited LogAppHttpUpgradeOver message. Every step
 * locks on UpgradeApk.class, so a chunk session and a download never write the staging file at the
 * same time.
 */
package com.melrero.device.reader.manager.upgrade;

import com.melrero.device.reader.dal.GxChannelManager;
import com.melrero.device.reader.manager.DeviceSettings;
import com.melrero.device.reader.protocol.gxwl.LogAppHttpUpgradeOver;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.StringUtils;
import com.melrero.device.reader.utils.ThreadPoolUtils;
import com.melrero.device.reader.web.client.GxwlWebClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class UpgradeApk {
    private static final String UPGRADE_FILE_PATH = "/sdcard/GxReader/reader.apk";
    /**
     * Staging file shared by both receive paths; end and move copy it to UPGRADE_FILE_PATH.
     */
    private static String TEMP_FILE_PATH = "/sdcard/reader.apk";

    private static UpgradeApk instance = null;

    public static UpgradeApk getInstance() {
        if(instance == null) {
            synchronized(UpgradeApk.class) {
                if(instance == null) {
                    instance = new UpgradeApk();
                }
            }
        }
        return instance;
    }


    // 已接收的包序号，>= 0 表示开始接收
    private int cursor = -1;
    /**
     * Open only between start and end; end closes it and sets it to null.
     */
    FileOutputStream tmpFileWriter = null;

    /**
     * Starts a session with an empty staging file, closing any stream left from an earlier
     * unfinished session. Returns false if the file cannot be created or opened, and cursor is
     * then left unchanged.
     */
    public boolean start() {
        boolean result = false;
        synchronized(UpgradeApk.class) {
            try {
                File tmpFile = new File(TEMP_FILE_PATH);
                if(tmpFile.exists()) {
                    tmpFile.delete();
                }
                tmpFile.createNewFile();
                if(tmpFileWriter != null) {
                    tmpFileWriter.close();
                }
                tmpFileWriter = new FileOutputStream(tmpFile);

                // 准备工作完成进行接收
                cursor = 0;
                result = true;
            } catch(Exception e) {
            }
        }
        return result;
    }
    /**
     * Same as start(), but writes the given bytes as package 0; a null or empty array gives an
     * empty file. Package 1 is still the next one pushData accepts.
     */
    public boolean start(byte[] data) {
        boolean result = false;
        synchronized(UpgradeApk.class) {
            try {
                File tmpFile = new File(TEMP_FILE_PATH);
                if(tmpFile.exists()) {
                    tmpFile.delete();
                }
                tmpFile.createNewFile();
                if(tmpFileWriter != null) {
                    tmpFileWriter.close();
                }
                tmpFileWriter = new FileOutputStream(tmpFile);

                // 准备工作完成进行接收
                cursor = 0;
                if(data != null && data.length > 0){
                    tmpFileWriter.write(data);
                }
                result = true;
            } catch(Exception e) {
            }
        }
        return result;
    }

    /**
     * Appends data only when offset is exactly one more than the last package taken. After start,
     * offsets 1, 2 and 3 are accepted in turn, while a repeat of 2 or a jump to 4 returns false
     * and writes nothing. Empty data, no open session or a write error also return false.
     */
    public boolean pushData(int offset, byte[] data) {
        boolean result =false;
        synchronized(UpgradeApk.class) {
            try {
                if(cursor + 1 == offset && data != null && data.length > 0) {
                    if(tmpFileWriter == null) {
                        return false;
                    }
                    tmpFileWriter.write(data);
                    cursor++;
                    result = true;
                }
            } catch(Exception e) {
            }
        }
        return result;
    }

    /**
     * Closes the stream before the check and copy so all bytes are on disk. If the check or copy
     * fails, cursor stays non-negative but the stream is gone, so later pushData and end calls
     * return false until start opens a new session.
     */
    public boolean end() {
        boolean result =false;

        synchronized(UpgradeApk.class) {
            try {
                if(cursor < 0) {
                    return false;
                }
                if(tmpFileWriter == null) {
                    return false;
                }
                tmpFileWriter.flush();
                tmpFileWriter.close();
                tmpFileWriter = null;

                // 先检查安装包信息，再移动文件，最后清零
                if(!DeviceSettings.getInstance().getUninstallApkInfo(TEMP_FILE_PATH)) {
                    return false;
                }

                // 移动接收到的文件
                if(!copyFile(TEMP_FILE_PATH,UPGRADE_FILE_PATH)) {
                    return false;
                }

                cursor = -1;
                result = true;
            } catch(Exception e) {
            }
        }

        return result;
    }

    /**
     * Runs the check and copy steps of end without a stream, after the HTTP download has written
     * the staging file. It takes the lock that the download thread already holds; Java monitors
     * are re-entrant, so the nested call does not block.
     */
    public boolean move() {
        synchronized(UpgradeApk.class) {
            try {
                // 先检查安装包信息，再移动文件，最后清零
                if(!DeviceSettings.getInstance().getUninstallApkInfo(TEMP_FILE_PATH)) {
                    return false;
                }

                // 移动接收到的文件
                if(!copyFile(TEMP_FILE_PATH,UPGRADE_FILE_PATH)) {
                    return false;
                }

                cursor = -1;
                return true;
            } catch(Exception e) {
            }
        }

        return false;
    }

    /**
     * Copies in 1 KB blocks and overwrites newPath. Returns false without copying when the source
     * is missing, is not a regular file or cannot be read, and returns false after printing the
     * trace on an I/O error.
     */
    public boolean copyFile(String oldPath,String newPath)  {
        try {
            File oldFile=new File(oldPath);
            if(oldFile.exists()&&oldFile.isFile()&&oldFile.canRead()) {
                FileInputStream fis=new FileInputStream(oldPath);
                FileOutputStream fos=new FileOutputStream(newPath);
                byte[] buffer=new byte[1024];
                int byteRead;
                while(-1!=(byteRead=fis.read(buffer)))fos.write(buffer, 0, byteRead);
                fis.close();
                fos.flush();
                fos.close();
                return true;
            }else return false;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Set and cleared by the pool thread; fromHttp refuses a new URL while it is true.
     */
    boolean isHttpBusy = false;
    /**
     * Returns true when the download was handed to the pool, not when it succeeded; a busy flag or
     * a null or empty URL gives false. The real outcome arrives later as upResult in the sent
     * message.
     */
    public boolean fromHttp(final String httpUrl) {
        boolean result = false; // 只能同时接收一份文件

        if(isHttpBusy || StringUtils.isNullOfEmpty(httpUrl)) {
            // 不接受
        } else {
            System.out.println("upgrade apk from http:[" + httpUrl + "]");
            // 开始下载
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {

                    isHttpBusy = true;
                    try {
                        synchronized(UpgradeApk.class) {
                            // A nonzero result from download skips move, so upResult becomes 1 and
                            // nothing is copied.
                            int iRet = GxwlWebClient.getInstance().download(httpUrl, TEMP_FILE_PATH);
                            // upResult 0: downloaded, checked and moved; 1: a step failed
                            boolean moved = false;
                            if(iRet == 0){
                                moved = move();
                            }

                            LogAppHttpUpgradeOver http_upgrade_end = new LogAppHttpUpgradeOver();
                            http_upgrade_end.setUpResult(moved ? 0 : 1);
                            http_upgrade_end.setRtCode((byte) 0);
                            GxChannelManager.getInstance().sendPcUnsynMsg(http_upgrade_end);

                            GxwlLog.i(moved ? "http upgrade success." : "http upgrade failed.");
                        }
                    } catch(Exception e) {
                        // Any exception in the download or the report still sends upResult 1;
                        // failures while sending that message are ignored.
                        try{
                            LogAppHttpUpgradeOver http_upgrade_end = new LogAppHttpUpgradeOver();
                            http_upgrade_end.setUpResult(1);
                            http_upgrade_end.setRtCode((byte) 0);
                            GxChannelManager.getInstance().sendPcUnsynMsg(http_upgrade_end);
                        } catch(Exception ex) {
                        }
                    }
                    // Reached on both paths, so a failed download frees the flag for the next
                    // request.
                    isHttpBusy = false;
                }
            });

            result = true;
        }

        return result;
    }
}
