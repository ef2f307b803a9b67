/*
 * Runs shell commands through one lazily created instance. exeCmd blocks the calling thread until
 * the command exits.
 */
package com.melrero.device.reader.utils;

/**
 * 执行 shell 命令（经 sh -c，支持重定向），等待命令结束。
 */
public class ShellExecute {
    private static volatile ShellExecute instance;

    private ShellExecute() {
    }

    public static ShellExecute getInstance() {
        // Double-checked locking; the volatile field makes the instance built inside the lock
        // visible to threads that skip the lock.
        if (instance == null) {
            synchronized (ShellExecute.class) {
                if (instance == null) {
                    instance = new ShellExecute();
                }
            }
        }
        return instance;
    }

    public void exeCmd(String cmd) {
        try {
            Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            // Draining the merged output before waitFor keeps the child from blocking on a full
            // pipe; the output itself is discarded.
            p.getInputStream().readAllBytes();
            int rc = p.waitFor();
            // Failures are only logged, so the caller cannot tell whether the command succeeded.
            if (rc != 0) GxwlLog.e("[ShellExecute]exit " + rc + ": " + cmd);
        } catch (Exception e) {
            GxwlLog.e("[ShellExecute]exeCmd error: " + e.getMessage());
        }
    }
}
