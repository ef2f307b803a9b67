/*
 * Parses and serializes a tag filter: a memory area, a 16-bit bit start, an 8-bit bit length and
 * the match bytes.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 标签过滤参数: 区域(1) | 比特起始地址(2) | 比特长度(1) | 匹配数据(比特长度向上取整到字节)
 */
public class ParamEpcFilter {
    /**
     * 0 保留区, 1 EPC 区, 2 TID 区, 3 用户区
     */
    private int area;
    private int bitStart;
    private int bitLength;
    private byte[] data;

    public ParamEpcFilter(byte[] btData) {
        BitBuffer bb = BitBuffer.wrap(btData);
        area = bb.getIntUnsigned(8);
        bitStart = bb.getIntUnsigned(16);
        bitLength = bb.getIntUnsigned(8);
        // The match data is every byte after the four-byte header, sized from the array length. A
        // 7-byte input yields 3 match bytes. Fewer than 4 bytes gives a negative array size and
        // throws.
        data = bb.get(new byte[btData.length - 4]);
    }

    public byte[] toBytes() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putInt(area, 8);
        bb.putInt(bitStart, 16);
        bb.putInt(bitLength, 8);
        bb.put(data);
        return bb.asByteArray();
    }
}
