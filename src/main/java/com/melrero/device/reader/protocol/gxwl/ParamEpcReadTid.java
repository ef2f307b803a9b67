/*
 * Holds the TID read mode and word count and converts them to and from their two-byte wire form.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读 TID 参数: 模式(1, 0 长度自适应最多 len 字, 1 固定 len 字) | 长度(1, 字)
 */
public class ParamEpcReadTid {
    private int mode;
    private int len;

    public ParamEpcReadTid() {
    }

    public ParamEpcReadTid(byte[] data) {
        // Masking reads each byte unsigned, so 0xFF gives 255, not -1. Input shorter than two
        // bytes throws.
        mode = data[0] & 0xFF;
        len = data[1] & 0xFF;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public byte[] toBytes() {
        return new byte[]{(byte) mode, (byte) len};
    }
}
