/*
 * Builds and parses the EPC inventory request and decodes its one-byte result. The byte[]
 * constructor reads the 5 fixed bytes and then a stream of PID-tagged options, each with its own
 * payload size. pack writes the same options back in PID order 1, 2, 3, 5, 6 and skips any that
 * are null or zero.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 盘存 EPC: 天线(4) | 盘存模式(1, 0 单次, 1 连续至停止) | 可选参数:
 * 1 过滤(长度2 + ParamEpcFilter), 2 读TID(2), 3 读用户区(3), 5 访问密码(4), 6 DES ECB 解密密钥号(1)
 */
public class MsgBaseInventoryEpc extends Message {
    private long antennaEnable;
    private int inventoryMode;
    private ParamEpcFilter filter;
    private ParamEpcReadTid readTid;
    private ParamEpcReadUserdata readUserdata;
    private byte[] password;
    /**
     * DES ECB 密钥号: 非 0 时本机记下(GxChannelManager.setDesDcbLastKey), 不发给基带
     */
    private byte desEcb;

    public MsgBaseInventoryEpc() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = (byte) 0x10;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseInventoryEpc(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                antennaEnable = bb.getLongUnsigned(32);
                inventoryMode = bb.getIntUnsigned(8);
                // PIDs are read one byte at a time; a PID the switch does not handle, such as 4,
                // is consumed with no payload, so the bytes after it are read as further PIDs.
                while (bb.position() / 8 < data.length) {
                    switch (bb.getByte()) {
                        case 1:
                            // The filter is the only option with a length prefix: two bytes give
                            // the size of the ParamEpcFilter block that follows.
                            filter = new ParamEpcFilter(bb.get(new byte[bb.getIntUnsigned(16)]));
                            break;
                        case 2:
                            readTid = new ParamEpcReadTid(bb.get(new byte[2]));
                            break;
                        case 3:
                            readUserdata = new ParamEpcReadUserdata(bb.get(new byte[3]));
                            break;
                        case 5:
                            password = bb.get(new byte[4]);
                            break;
                        case 6:
                            desEcb = bb.getByte();
                            break;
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

    public void setReadTid(ParamEpcReadTid readTid) {
        this.readTid = readTid;
    }

    public byte getDesEcb() {
        return desEcb;
    }

    public void setDesEcb(byte desEcb) {
        this.desEcb = desEcb;
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putLong(antennaEnable, 32);
        bb.putInt(inventoryMode, 8);
        // Example: a 6-byte filter adds PID 1, a 2-byte length of 6 and the 6 bytes themselves,
        // nine bytes after the fixed part.
        if (filter != null) {
            byte[] bt = filter.toBytes();
            bb.putInt(1, 8);
            bb.putInt(bt.length, 16);
            bb.put(bt);
        }
        if (readTid != null) {
            bb.putInt(2, 8);
            bb.put(readTid.toBytes());
        }
        if (readUserdata != null) {
            bb.putInt(3, 8);
            bb.put(readUserdata.toBytes());
        }
        if (password != null) {
            bb.putInt(5, 8);
            bb.put(password);
        }
        // Zero means no key, so PID 6 is written only for a non-zero key; the & 0xFF keeps keys
        // above 127 positive in the 8-bit field.
        if (desEcb != 0) {
            bb.putInt(6, 8);
            bb.putInt(desEcb & 0xFF, 8);
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        String[] err = {"Success.", "Port parameter error.", "Filter parameter error.", "Tid parameter error.",
                "Userdata parameter error.", "Other error."};
        if (cData != null && cData.length > 0) {
            // Codes 0 to 5 also get a text; any other first byte sets only rtCode.
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < err.length) {
                setRtMsg(err[cData[0]]);
            }
        }
    }
}
