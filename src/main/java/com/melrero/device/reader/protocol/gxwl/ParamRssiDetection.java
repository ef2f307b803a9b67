/*
 * Parses one RSSI sensitivity result, made of an unsigned 16-bit frequency and a signed 8-bit
 * RSSI. Input shorter than three bytes leaves both at 0.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * RSSI 灵敏度检测结果项: 频点(16) | RSSI(8, 有符号)
 */
public class ParamRssiDetection {
    private int frequency;
    private int rssi;

    public ParamRssiDetection(byte[] data) {
        try {
            if (data != null && data.length >= 3) {
                BitBuffer bb = BitBuffer.wrap(data);
                frequency = bb.getIntUnsigned(16);
                // getInt sign-extends, so the byte 0xC4 reads as -60.
                rssi = bb.getInt(8);
            }
        } catch (Exception e) {
        }
    }

    public int getFrequency() {
        return frequency;
    }

    public int getRssi() {
        return rssi;
    }
}
