/*
 * Holds the start byte and byte count for a 6B user-data read and converts them to and from their
 * two-byte wire form.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 6B 读用户数据参数: 起始字节地址(1) | 长度(1, 字节)
 */
public class Param6bReadUserdata {
    private int start;
    private int len;

    public Param6bReadUserdata() {
    }

    public Param6bReadUserdata(byte[] data) {
        start = data[0] & 0xFF;
        len = data[1] & 0xFF;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setLen(int len) {
        this.len = len;
    }

    /**
     * Each value is cut to its low 8 bits, so 300 goes out as 44.
     */
    public byte[] toBytes() {
        return new byte[]{(byte) start, (byte) len};
    }
}
