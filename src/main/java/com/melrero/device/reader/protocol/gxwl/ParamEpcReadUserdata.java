/*
 * Converts a user-area read parameter between its three-byte form and its two fields. The form is
 * a big-endian 16-bit start word and an 8-bit word count, so 01 02 05 gives start 258 and length
 * 5.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读用户区参数: 起始字地址(2) | 长度(1, 字)
 */
public class ParamEpcReadUserdata {
    private int start;
    private int len;

    public ParamEpcReadUserdata(byte[] data) {
        start = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        len = data[2] & 0xFF;
    }

    public byte[] toBytes() {
        return new byte[]{(byte) (start >> 8), (byte) start, (byte) len};
    }
}
