/*
 * Reads and writes fields of any width up to 64 bits, most significant bit first, for building and
 * parsing message bodies. Every write goes through put(boolean), which grows a dynamic buffer and
 * moves limit to the highest bit written. Every read goes through bits(n), which refuses to pass
 * limit. Reads and writes share one position, so a wrapped array is read from bit 0 and a dynamic
 * buffer is built by appending.
 */
package com.melrero.device.reader.utils;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.Arrays;

/**
 * 按位读写的缓冲区，高位在前（大端）。position() 与 size() 均以 bit 计。
 * allocate 为固定长度，allocateDynamic 写入时自动增长，wrap 直接读写给定数组。
 */
public class BitBuffer {
    private byte[] buf;
    private int pos;        // 当前位置（bit）
    private int limit;      // 有效长度（bit），动态缓冲区为写到的最高位
    private final boolean dynamic;

    private BitBuffer(byte[] buf, int limit, boolean dynamic) {
        this.buf = buf;
        this.limit = limit;
        this.dynamic = dynamic;
    }

    public static BitBuffer allocate(int bits) {
        // The size is rounded up to whole bytes, so 12 bits take 2 bytes. limit stays at 12, and a
        // write past bit 12 overflows.
        return new BitBuffer(new byte[(bits + 7) / 8], bits, false);
    }

    public static BitBuffer allocateDynamic() {
        return allocateDynamic(64);
    }

    public static BitBuffer allocateDynamic(int bits) {
        // The buffer starts with limit 0. At least one byte is allocated so that doubling in put
        // always has something to double.
        return new BitBuffer(new byte[Math.max(1, (bits + 7) / 8)], 0, true);
    }

    public static BitBuffer wrap(byte[] data) {
        // The given array itself is kept, not copied, so writes change the caller's bytes. limit
        // is its full length in bits.
        return new BitBuffer(data, data.length * 8, false);
    }

    public int position() {
        return pos;
    }

    public void position(int bits) {
        // A dynamic buffer may be positioned past its limit. The next write extends limit to that
        // point, and the skipped bits read as 0 because they were never written.
        if (bits < 0 || (!dynamic && bits > limit)) throw new IllegalArgumentException("position " + bits);
        pos = bits;
    }

    public void rewind() {
        pos = 0;
    }

    public int size() {
        return limit;
    }

    /** 写入的字节（按最高位向上取整到整字节）。 */
    public byte[] asByteArray() {
        // The last byte is padded with zero bits, so a 12-bit limit yields 2 bytes. The copy means
        // later writes do not change the returned array.
        return Arrays.copyOf(buf, (limit + 7) / 8);
    }

    // ---------- 写 ----------

    public void put(boolean b) {
        if (pos >= limit) {
            if (!dynamic) throw new BufferOverflowException();
            // Only a write at or beyond limit extends it. Overwriting earlier bits leaves limit
            // alone.
            limit = pos + 1;
            // The array doubles or grows to the needed size, whichever is larger, so a long run of
            // appends copies rarely.
            if (limit > buf.length * 8) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, (limit + 7) / 8));
        }
        int m = 0x80 >>> (pos & 7);
        // Bit 0 is the 0x80 bit of byte 0. At pos 10 the mask is 0x20 in byte 1.
        if (b) buf[pos >> 3] |= m; else buf[pos >> 3] &= ~m;
        pos++;
    }

    /** 写入 v 的低 bits 位，高位在前。 */
    public void put(long v, int bits) {
        // Bits are taken from bits-1 down to 0, so put(5, 4) writes 0101. Bits of v above that
        // width are dropped.
        for (int i = bits - 1; i >= 0; i--) put(((v >>> i) & 1) != 0);
    }

    public void put(byte v) {
        put(v, 8);
    }

    public void put(byte[] src) {
        put(src, 8);
    }

    /** 每个字节写入其低 bits 位。 */
    public void put(byte[] src, int bits) {
        // Each byte is sign-extended to a long, but only its low bits are written, so the sign has
        // no effect.
        for (byte b : src) put(b, bits);
    }

    public void putByte(byte v, int bits) {
        put(v, bits);
    }

    public void putInt(int v) {
        put(v, 32);
    }

    public void putInt(int v, int bits) {
        put(v, bits);
    }

    public void putLong(long v) {
        put(v, 64);
    }

    public void putLong(long v, int bits) {
        put(v, bits);
    }

    // ---------- 读 ----------

    private long bits(int n) {
        // A read past limit throws BufferUnderflowException before pos moves, so a failed read
        // leaves the position where it was.
        if (n < 0 || n > 64 || pos + n > limit) throw new BufferUnderflowException();
        long v = 0;
        for (int i = 0; i < n; i++, pos++) v = (v << 1) | ((buf[pos >> 3] >> (7 - (pos & 7))) & 1);
        return v;
    }

    private long signed(int n) {
        long v = bits(n);
        // Sign extension shifts the n-bit value to the top of the long and back arithmetically.
        // With n = 8, 0xF6 gives -10; with n = 64 the shift is 0.
        return n == 0 ? 0 : (v << (64 - n)) >> (64 - n);
    }

    public boolean getBoolean() {
        return bits(1) == 1;
    }

    public byte getByte() {
        return (byte) bits(8);
    }

    public byte getByteUnsigned(int bits) {
        // Only the low 8 bits of an n-bit read survive the cast, so the result is negative
        // whenever bit 7 is set.
        return (byte) bits(bits);
    }

    public int getInt(int bits) {
        return (int) signed(bits);
    }

    public int getIntUnsigned(int bits) {
        // The cast keeps the low 32 bits, so a 32-bit read with the top bit set comes back
        // negative. getLongUnsigned keeps such values positive.
        return (int) bits(bits);
    }

    public long getLong(int bits) {
        return signed(bits);
    }

    public long getLongUnsigned(int bits) {
        return bits(bits);
    }

    public byte[] get(byte[] dst) {
        // Each byte consumes 8 bits from the current position, which need not be byte aligned.
        for (int i = 0; i < dst.length; i++) dst[i] = (byte) bits(8);
        return dst;
    }

    public boolean[] get(boolean[] dst) {
        for (int i = 0; i < dst.length; i++) dst[i] = bits(1) == 1;
        return dst;
    }
}
