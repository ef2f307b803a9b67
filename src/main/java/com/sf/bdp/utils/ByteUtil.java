/*
 * Reads big-endian integers from byte arrays and writes them back. It renders bytes as bit strings
 * and hex strings. It also provides the GB32960 frame helpers: the XOR check byte, 0x54/0x55
 * escaping, the six-byte time and the extended-length encoding. The bit-string methods all build
 * on int2BinaryStringWithLen.
 */
package com.sf.bdp.utils;

import java.util.Arrays;

/**
 * 字节、二进制串、十六进制串之间的转换（大端）
 */
public class ByteUtil {

    /** 转义字符 */
    private static final byte ESC = 0x54;

    /** 二进制串转十六进制串，每 4 位一个字符 */
    public static String binaryStr2Hex(String binary) {
        // Example: "10100011" gives "A3"; trailing bits short of a full group of four are dropped.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 4 <= binary.length(); i += 4) {
            sb.append(Character.toUpperCase(Character.forDigit(Integer.parseInt(binary.substring(i, i + 4), 2), 16)));
        }
        return sb.toString();
    }

    /** GB32960 校验：第 3 字节起到校验码前一字节的异或值等于最后一字节 */
    public static boolean checkSum(byte[] msg) {
        // Example: 23 23 01 02 03 gives 01 XOR 02 = 03, which matches the last byte, so the result
        // is true.
        byte bcc = 0;
        for (int i = 2; i < msg.length - 1; i++) {
            bcc ^= msg[i];
        }
        return bcc == msg[msg.length - 1];
    }

    /** 发送前转义 [start, end) 内的字节：0x54 -> 0x54 0x01，0x55 -> 0x54 0x02，其余原样 */
    public static byte[] doEscape4Send(byte[] data, int start, int end) {
        // At worst every byte doubles, so the output is sized at twice the input and then trimmed.
        // Bytes outside [start, end) are copied raw. Example: 23 55 54 with range [1, 3) gives 23
        // 54 02 54 01.
        byte[] out = new byte[data.length * 2];
        int n = 0;
        for (int i = 0; i < data.length; i++) {
            if (i >= start && i < end && (data[i] == ESC || data[i] == 0x55)) {
                out[n++] = ESC;
                out[n++] = (byte) (data[i] == ESC ? 0x01 : 0x02);
            } else {
                out[n++] = data[i];
            }
        }
        return Arrays.copyOf(out, n);
    }

    /** 取 value 的低 len 位，不足补 0 */
    public static String int2BinaryStringWithLen(long value, int len) {
        String s = Long.toBinaryString(value);
        // For a negative value Long.toBinaryString gives all 64 two's-complement bits, so the low
        // bits still come out right. For example, -1 with len 8 gives "11111111" and 5 with len 8
        // gives "00000101".
        return s.length() >= len ? s.substring(s.length() - len) : String.format("%" + len + "s", s).replace(' ', '0');
    }

    public static String toBinaryString(byte[] data) {
        return toBinaryString(data, 0, data.length);
    }

    /** data 中自 start 起 len 个字节的二进制串 */
    public static String toBinaryString(byte[] data, int start, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < start + len; i++) {
            // Each byte is sign-extended when widened, but only its low 8 bits are kept.
            sb.append(int2BinaryStringWithLen(data[i], 8));
        }
        return sb.toString();
    }

    public static byte toByte(byte[] data, int index) {
        return data[index];
    }

    public static short toShort(byte[] data, int index) {
        // Reads two bytes big-endian and narrows them, so FF FE gives -2.
        return (short) ushortToInt(data, index);
    }

    public static int toInt(byte[] data, int index) {
        // Example: 01 02 03 04 gives 0x01020304; a first byte of 0x80 or more makes the result
        // negative.
        return (ushortToInt(data, index) << 16) | ushortToInt(data, index + 2);
    }

    public static short ubyteToShort(byte[] data, int index) {
        // Unsigned read: 0xFF gives 255, not -1.
        return (short) (data[index] & 0xFF);
    }

    public static int ushortToInt(byte[] data, int index) {
        return ((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF);
    }

    public static long uintToLong(byte[] data, int index) {
        // FF FF FF FF gives 4294967295 rather than -1.
        return toInt(data, index) & 0xFFFFFFFFL;
    }

    public static byte[] toBytes(short value) {
        // High byte first: 0x1234 gives 12 34.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** GB32960 时间：年(2000 起)、月、日、时、分、秒各一字节 */
    public static String toDateStr(byte[] time) {
        // Each field is read unsigned, so the year byte covers 2000 to 2255.
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", 2000 + (time[0] & 0xFF), time[1] & 0xFF, time[2] & 0xFF,
                time[3] & 0xFF, time[4] & 0xFF, time[5] & 0xFF);
    }

    /** 扩展长度：每字节低 7 位，低位组在前，最高位 1 表示后面还有字节 */
    public static String toExtendedBinaryString(int value) {
        StringBuilder sb = new StringBuilder();
        do {
            // Example: 300 gives group 0x2C with 2 left over, written as 10101100, then 2 as
            // 00000010, for "1010110000000010" in total.
            int group = value & 0x7F;
            value >>>= 7;
            sb.append(int2BinaryStringWithLen(value != 0 ? group | 0x80 : group, 8));
        } while (value != 0);
        return sb.toString();
    }

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Produces the same digits as HexUtils.bytes2HexString, built one String.format call
            // per byte.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
