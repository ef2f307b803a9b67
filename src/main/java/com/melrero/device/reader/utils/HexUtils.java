/*
 * Converts byte arrays to and from upper-case hex text, two characters per byte, high nibble
 * first.
 */
package com.melrero.device.reader.utils;

/**
 * 字节数组与十六进制字符串互转（大写，无分隔符）。
 */
public class HexUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String bytes2HexString(byte[] data) {
        if (data == null) return "";
        char[] c = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask after the shift cancels sign extension, so byte 0xA5 (-91) gives 'A' and
            // then '5'.
            c[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            c[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(c);
    }

    public static byte[] hexString2Bytes(String hex) {
        // Reads two characters per byte and ignores an odd trailing character, so "ABC" yields the
        // single byte 0xAB.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return b;
    }
}
