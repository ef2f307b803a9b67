/*
 * Holds the GPO levels and hold time applied on an EAS match or mismatch and converts them to and
 * from an id-plus-value parameter list. The byte-array constructor walks the list by id. toBytes
 * writes only the GPOs that hold a level, followed always by the hold time.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * EAS 匹配/未匹配时的动作, 可选参数 PID(8) + 值:
 * 0x01~0x04 GPO1~GPO4 电平(8), 0x05 保持时间(16, 秒).
 * 未设置的 GPO 为 Integer.MAX_VALUE, 不写入字节.
 */
public class ParamEasAction {
    /**
     * Integer.MAX_VALUE marks an unset GPO. A level parsed from one byte is at most 255, so it can
     * never collide with the marker.
     */
    private int gpo1 = Integer.MAX_VALUE;
    private int gpo2 = Integer.MAX_VALUE;
    private int gpo3 = Integer.MAX_VALUE;
    private int gpo4 = Integer.MAX_VALUE;
    private int keepTime;

    /**
     * 供 JSON 反序列化
     */
    public ParamEasAction() {
    }

    public ParamEasAction(byte[] data) {
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                // Position is in bits, so the loop runs until every byte is consumed. An unknown
                // id is skipped without reading a value, and the next byte is read as an id. A
                // value cut short throws, and the catch keeps the fields read so far.
                while (bb.position() / 8 < data.length) {
                    switch (bb.getIntUnsigned(8)) {
                        case 0x01:
                            gpo1 = bb.getIntUnsigned(8);
                            break;
                        case 0x02:
                            gpo2 = bb.getIntUnsigned(8);
                            break;
                        case 0x03:
                            gpo3 = bb.getIntUnsigned(8);
                            break;
                        case 0x04:
                            gpo4 = bb.getIntUnsigned(8);
                            break;
                        case 0x05:
                            keepTime = bb.getIntUnsigned(16);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public int getGpo1() {
        return gpo1;
    }

    public int getGpo2() {
        return gpo2;
    }

    public int getGpo3() {
        return gpo3;
    }

    public int getGpo4() {
        return gpo4;
    }

    public int getKeepTime() {
        return keepTime;
    }

    public void setKeepTime(int keepTime) {
        this.keepTime = keepTime;
    }

    public byte[] toBytes() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        int[] gpos = {gpo1, gpo2, gpo3, gpo4};
        for (int i = 0; i < gpos.length; i++) {
            if (gpos[i] != Integer.MAX_VALUE) {
                // The id is the array index plus one, so gpos[2] goes out as id 3. With only gpo2
                // = 1 and keepTime = 10, the output is 02 01 05 00 0A.
                bb.putInt(i + 1, 8);
                bb.putInt(gpos[i], 8);
            }
        }
        // The hold time is written even when it is 0, so every output ends with id 5 and two
        // bytes.
        bb.putInt(0x05, 8);
        bb.putInt(keepTime, 16);
        return bb.asByteArray();
    }
}
