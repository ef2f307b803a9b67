/*
 * Stand-in for apkfuns log2file's com.apkfuns.log2file.LogFileEngineFactory (the log-to-file engine
 * of com.apkfuns.logutils, not served). Appends each log line to the log file at once, so nothing
 * is held back in memory.
 */
package com.apkfuns.log2file;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LogFileEngineFactory {

    public LogFileEngineFactory(Context context) {
    }

    public synchronized void writeToFile(File logFile, String logContent) {
        File dir = logFile.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(logFile, true)) {
            out.write(logContent.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
        }
    }
}
