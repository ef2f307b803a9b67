/*
 * Builds and parses the tag kill command: a 32-bit antenna mask, a 4-byte kill password and an
 * optional filter carried under tag 1 with a 16-bit length. Unlike the other commands here, its
 * constructor creates a fresh MsgType and zeroes dataLen. Its result texts are built inside
 * ackUnpack.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 灭活标签: 天线(4) | 灭活密码(4) | 可选参数: 1 过滤(长度2 + ParamEpcFilter)
 */
public class MsgBaseDestroyEpc extends Message {
    private long antennaEnable;
    /**
     * pack writes this array as is, and decoding reads exactly four bytes, so keep it at that
     * length to hold the layout.
     */
    private byte[] password = new byte[4];
    private ParamEpcFilter filter;

    public MsgBaseDestroyEpc() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = (byte) 0x13;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseDestroyEpc(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                antennaEnable = bb.getLongUnsigned(32);
                password = bb.get(new byte[4]);
                while (bb.position() / 8 < data.length) {
                    // getByte reads the tag; a 1 is followed by the 16-bit filter length and that
                    // many bytes, which go to ParamEpcFilter.
                    if (bb.getByte() == 1) {
                        filter = new ParamEpcFilter(bb.get(new byte[bb.getIntUnsigned(16)]));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putLong(antennaEnable, 32);
        bb.put(password);
        if (filter != null) {
            // The filter serializes itself, and its byte count becomes the 16-bit length prefix.
            byte[] bt = filter.toBytes();
            bb.putInt(1, 8);
            bb.putInt(bt.length, 16);
            bb.put(bt);
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        // Codes run from 0 to 5; anything else, including negative bytes, leaves the text unset.
        // Unlike the other commands, a cData longer than one byte is still accepted here.
        String[] err = {"Success.", "Port parameter error.", "Filter parameter error.", "Kill password error.",
                "Tag not found or destroy failure.", "Other error."};
        if (cData != null && cData.length > 0) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < err.length) {
                setRtMsg(err[cData[0]]);
            }
        }
    }
}
