/*
 * Holds a fixed-capacity FIFO of bytes in one array, addressed by a head index and a count, with
 * every position taken modulo the capacity.
 */
package com.melrero.device.reader.utils;

/**
 * 环形字节缓冲区（非线程安全，调用方加锁）。ReadBuffer 只复制不移除，Clear 从头部丢弃。
 */
public class RingBuffer {
    private final byte[] buf;
    private int head;   // 首个有效字节的下标
    private int count;  // 有效字节数

    public RingBuffer(int capacity) {
        buf = new byte[capacity];
    }

    public int getDataCount() {
        return count;
    }

    public void WriteBuffer(byte[] src, int off, int len) {
        // A write that does not fit throws before anything is copied, so the buffer is never left
        // partly written.
        if (len > buf.length - count) throw new IndexOutOfBoundsException("ring buffer full");
        // Example: with capacity 8, head 6 and count 1, three bytes go to slots 7, 0 and 1.
        for (int i = 0; i < len; i++) buf[(head + count + i) % buf.length] = src[off + i];
        count += len;
    }

    public void ReadBuffer(byte[] dst, int off, int len) {
        if (len > count) throw new IndexOutOfBoundsException("not enough data");
        for (int i = 0; i < len; i++) dst[off + i] = buf[(head + i) % buf.length];
    }

    public void Clear(int n) {
        // Asking to clear more than is stored simply empties the buffer.
        n = Math.min(n, count);
        head = (head + n) % buf.length;
        count -= n;
    }

    public byte Index(int i) {
        // i counts from the head, so Index(0) is the oldest stored byte.
        if (i < 0 || i >= count) throw new IndexOutOfBoundsException("index " + i);
        return buf[(head + i) % buf.length];
    }
}
