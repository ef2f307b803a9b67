/*
 * Receives a whitelist database as numbered chunks into a staging file and, when the sequence
 * ends, copies it over the live white.db path. The order is start, then pushData with packages 1,
 * 2, 3, then end, with cursor and tmpFileWriter holding the session state. Unlike the APK flow,
 * there is no content check before the copy. All steps lock on UploadWhitelist.class, the same
 * lock the upload side uses. The staging path is the same file UploadWhitelist reads, so a receive
 * and a read-back are serialized.
 */
package com.melrero.device.reader.manager.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class UpgradeWhitelist {
    private static final String UPGRADE_FILE_PATH = "/sdcard/GxReader/white.db";
    private static String TEMP_FILE_PATH = "/sdcard/GxReader/white_tmp.db";

    private static UpgradeWhitelist instance = null;

    public static UpgradeWhitelist getInstance() {
        if(instance == null) {
            synchronized(UpgradeWhitelist.class) {
                if(instance == null) {
                    instance = new UpgradeWhitelist();
                }
            }
        }
        return instance;
    }


    // 已接收的包序号，>= 0 表示开始接收
    private int cursor = -1;
    FileOutputStream tmpFileWriter = null;

    /**
     * Deletes and recreates the staging file and opens it for writing. A cursor of 0 means package
     * 0 is taken, and pushData expects 1 next.
     */
    public boolean start() {
        boolean result = false;
        synchronized(UploadWhitelist.class) {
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
     * Opens a session with data as package 0; null or empty data leaves the staging file empty.
     */
    public boolean start(byte[] data) {
        boolean result = false;
        synchronized(UploadWhitelist.class) {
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
     * Takes only the package numbered one past cursor, for example 1, then 2, then 3. Duplicates,
     * gaps, empty data or a missing stream return false without writing.
     */
    public boolean pushData(int offset, byte[] data) {
        boolean result =false;
        synchronized(UploadWhitelist.class) {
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
     * Flushes and closes before copying so white.db receives every byte. If the copy fails, cursor
     * stays non-negative with no stream, and only a new start lets pushData and end succeed again.
     */
    public boolean end() {
        boolean result =false;

        synchronized(UploadWhitelist.class) {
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
     * Creates the destination first if it is absent, then overwrites it in 1 KB blocks. The
     * staging file is left in place, so UploadWhitelist can still read it after the copy.
     */
    public boolean copyFile(String oldPath,String newPath)  {
        try {
            File oldFile=new File(oldPath);
            if(oldFile.exists()&&oldFile.isFile()&&oldFile.canRead()) {
                File newFile = new File(newPath);
                if(!newFile.exists()){
                    newFile.createNewFile();
                }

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
}
