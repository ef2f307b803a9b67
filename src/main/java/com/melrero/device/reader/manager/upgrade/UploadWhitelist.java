/*
 * Sends the staged whitelist file back in packages of PACKAGE_SIZE bytes. start opens the file and
 * returns package 0, then pullData returns packages 1, 2, 3 in turn from the same open stream and
 * closes it after the last one. Both methods lock on UploadWhitelist.class, which is shared with
 * UpgradeWhitelist's receive steps.
 */
package com.melrero.device.reader.manager.upgrade;

import java.io.File;
import java.io.FileInputStream;

/**
 *  上传白名单
 */
public class UploadWhitelist {
    private static UploadWhitelist instance = null;
    private static String TEMP_FILE_PATH = "/sdcard/GxReader/white_tmp.db";

    public static int PACKAGE_SIZE = 256;

    public static UploadWhitelist getInstance() {
        if(instance == null) {
            synchronized(UploadWhitelist.class) {
                if(instance == null) {
                    instance = new UploadWhitelist();
                }
            }
        }
        return instance;
    }

    /**
     * Length captured by start; pullData uses it to size the last package.
     */
    private long fileSize = 0;

    FileInputStream tmpFileReader = null;
    /**
     * Returns null when the file is missing, unreadable or empty. A file shorter than one package
     * is returned whole and the stream is closed, so pullData then yields null for every cursor.
     */
    public byte[] start() {
        byte[] rt = null;
        synchronized(UploadWhitelist.class) {
            try {
                File tmpFile = new File(TEMP_FILE_PATH);
                if(tmpFile.exists() && tmpFile.canRead()){
                    tmpFileReader = new FileInputStream(tmpFile);

                    if(tmpFile.length() > 0){
                        fileSize = tmpFile.length();
                        if(tmpFile.length() < PACKAGE_SIZE){
                            rt = new byte[(int)fileSize];
                            tmpFileReader.read(rt);
                            tmpFileReader.close();
                            tmpFileReader = null;
                        } else {
                            rt = new byte[PACKAGE_SIZE];
                            tmpFileReader.read(rt);
                        }
                    }
                } else {
                    throw new Exception("file not found.");
                }
            } catch(Exception e) {

            }
        }
        return rt;
    }

    /**
     * Reads the stream in order; cursor only decides the size, so packages must be requested as 1,
     * 2, 3 with none skipped. With a 600-byte file, cursor 1 gives 256 bytes (256 + 256 ≤ 600).
     * Cursor 2 gives the last 88 bytes (600 − 512) and closes the stream, and cursor 3 or 0 gives
     * null.
     */
    public byte[] pullData(int cursor)  {
        byte[] rt = null;
        byte[] result = null;
        synchronized(UploadWhitelist.class) {
            try {
                if(tmpFileReader == null ||  cursor <= 0){
                    throw new Exception("file not found.");
                }
                long copyIndex = PACKAGE_SIZE * cursor;
                if(copyIndex + PACKAGE_SIZE <= fileSize ){
                    result = new byte[PACKAGE_SIZE];
                    tmpFileReader.read(result);
                    rt = result;
                } else {
                    int rtLen = (int)(fileSize - copyIndex);
                    if( rtLen <= PACKAGE_SIZE && rtLen > 0 ){
                        result = new byte[rtLen];
                        tmpFileReader.read(result);

                        tmpFileReader.close();
                        tmpFileReader = null;

                        rt = result;
                    }
                }
            } catch(Exception e) {
                // 出错时返回已分配的缓冲区
                rt = result;
            }
        }
        return rt;
    }
}
