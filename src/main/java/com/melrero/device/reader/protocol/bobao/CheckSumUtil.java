/*
 * Sums the bytes as unsigned values and keeps the low 8 bits, so 0xFF plus 0x02 gives 0x01.
 */
package com.melrero.device.reader.protocol.bobao;

/**
 * 播报帧校验和：所有字节相加取低 8 位
 */
public class CheckSumUtil {

    public static int check(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum & 0xFF;
    }
}
