/*
 * Builds and parses the 6B inventory request and maps the one-byte reply to a message. The byte[]
 * constructor is the inverse of pack: the fixed antenna, mode and area fields come first, then
 * optional PID-tagged blocks until the body ends.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 盘存 6B: 天线(4) | 盘存模式(1, 0 单次, 1 连续至停止) | 读取区域(1, 0 UID, 1 UID 和用户数据, 2 用户数据) |
 * 可选参数: 1 读用户数据(2, Param6bReadUserdata)
 */
public class MsgBaseInventory6b extends Message {
    private long antennaEnable;
    private int inventoryMode;
    private int area;
    private Param6bReadUserdata readUserdata;

    public MsgBaseInventory6b() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = (byte) 0x40;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseInventory6b(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                antennaEnable = bb.getLongUnsigned(32);
                inventoryMode = bb.getIntUnsigned(8);
                area = bb.getIntUnsigned(8);
                // Any PID byte other than 1 is consumed on its own with no payload, so the loop
                // still advances one byte at a time until the body is used up.
                while (bb.position() / 8 < data.length) {
                    if (bb.getByte() == 1) {
                        readUserdata = new Param6bReadUserdata(bb.get(new byte[2]));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void setAntennaEnable(long antennaEnable) {
        this.antennaEnable = antennaEnable;
    }

    public void setInventoryMode(int inventoryMode) {
        this.inventoryMode = inventoryMode;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public void setReadUserdata(Param6bReadUserdata readUserdata) {
        this.readUserdata = readUserdata;
    }

    @Override
    public void pack() {
        // Example: antennas 1, mode 0, area 1 and a readUserdata set give 4 + 1 + 1 fixed bytes,
        // then PID 1 and the 2-byte block, so dataLen is 9.
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putLong(antennaEnable, 32);
        bb.putInt(inventoryMode, 8);
        bb.putInt(area, 8);
        if (readUserdata != null) {
            bb.putInt(1, 8);
            bb.put(readUserdata.toBytes());
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        String[] err = {"Success.", "Port parameter error.", "Area parameter error.", "Userdata parameter error.",
                "Other error."};
        if (cData != null && cData.length > 0) {
            setRtCode(cData[0]);
            // First bytes of 0x80 and up are negative as Java bytes; like codes past the table,
            // they set rtCode but leave rtMsg unchanged.
            if (cData[0] >= 0 && cData[0] < err.length) {
                setRtMsg(err[cData[0]]);
            }
        }
    }
}
