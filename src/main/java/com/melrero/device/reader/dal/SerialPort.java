/*
 * Opens a tty device as a plain file for reading and writing, and sets its line settings by
 * running stty -F on the same path: once in the constructor and again from setParity. Both streams
 * stay open until close. A failed stty in the constructor closes them and rethrows, so a port that
 * is constructed has always been configured.
 */
package com.melrero.device.reader.dal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 串口（纯 Java）：以文件方式打开 tty，线路参数由 stty 设置
 */
public class SerialPort {

    private final File mDevice;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    /**
     * 打开串口并设为 raw、8 数据位、无校验、1 停止位。flags 为 open 标志，Java 打开方式下不使用。
     */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        mDevice = device;
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
        try {
            // Example: baud rate 115200 makes the command stty -F <path> 115200 raw -echo -crtscts
            // cs8 -parenb -cstopb, which turns off line editing, echo and hardware flow control.
            stty(String.valueOf(baudrate), "raw", "-echo", "-crtscts", "cs8", "-parenb", "-cstopb");
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * 设置数据位、校验位（0 无 1 奇 2 偶 3 mark 4 space）和停止位（2 为两位，其余一位）
     */
    public void setParity(int databits, int parity, int stopbits) throws IOException {
        // Example: setParity(8, 2, 1) runs stty with cs8 parenb -parodd -cmspar -cstopb. Any
        // parity value outside 1 to 4 means no parity.
        List<String> args = new ArrayList<>();
        args.add("cs" + databits);
        switch (parity) {
            case 1: args.addAll(Arrays.asList("parenb", "parodd", "-cmspar")); break;
            case 2: args.addAll(Arrays.asList("parenb", "-parodd", "-cmspar")); break;
            case 3: args.addAll(Arrays.asList("parenb", "parodd", "cmspar")); break;
            case 4: args.addAll(Arrays.asList("parenb", "-parodd", "cmspar")); break;
            default: args.add("-parenb"); break;
        }
        args.add(stopbits == 2 ? "cstopb" : "-cstopb");
        stty(args.toArray(new String[0]));
    }

    private void stty(String... settings) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList("stty", "-F", mDevice.getPath()));
        cmd.addAll(Arrays.asList(settings));
        // Error output is merged into standard output so that stty's message ends up in the
        // exception text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try {
            // Output is read to the end before waitFor so the child cannot stall on a full pipe. A
            // nonzero exit status becomes an IOException.
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) {
                throw new IOException("stty " + mDevice + ": " + out.trim());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up the stack still sees
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        // Each stream is closed on its own, so a failure on the input still lets the output close.
        // Errors are swallowed, and a second call does nothing further.
        try {
            mFileInputStream.close();
        } catch (IOException e) {
        }
        try {
            mFileOutputStream.close();
        } catch (IOException e) {
        }
    }
}
