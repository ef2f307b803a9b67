/*
 * Encodes and decodes the EPC write request. Its fixed fields are the antenna field, the area, the
 * start word and length-prefixed data; optional parameters follow, each led by a one-byte id. pack
 * and the byte-array constructor keep the same order, and the constructor reads optional
 * parameters until the bytes run out. ackUnpack maps the first reply byte to a return code and
 * text. The GB and GJB subclasses reuse all of this and change only the message id.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 写标签: 天线(4) | 区域(1, 0 保留区, 1 EPC, 2 TID, 3 用户区) | 起始字地址(2) | 数据长度(2) | 数据 | 可选参数:
 * 1 过滤(长度2 + ParamEpcFilter), 2 访问密码(4)
 */
public class MsgBaseWriteEpc extends Message {
    private long antennaEnable;
    private int area;
    private int start;
    private byte[] writeData;
    private ParamEpcFilter filter;
    private byte[] password;

    public MsgBaseWriteEpc() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = (byte) 0x11;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseWriteEpc(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                antennaEnable = bb.getLongUnsigned(32);
                area = bb.getIntUnsigned(8);
                start = bb.getIntUnsigned(16);
                writeData = bb.get(new byte[bb.getIntUnsigned(16)]);
                // position is counted in bits, so dividing by 8 compares it with the byte length
                // and the loop ends once every byte is consumed. An id other than 1 or 2 is passed
                // over, and the next byte is read as an id.
                while (bb.position() / 8 < data.length) {
                    switch (bb.getByte()) {
                        case 1:
                            // Id 1 carries its own 16-bit length, so exactly that many bytes are
                            // cut out before ParamEpcFilter parses them.
                            filter = new ParamEpcFilter(bb.get(new byte[bb.getIntUnsigned(16)]));
                            break;
                        case 2:
                            password = bb.get(new byte[4]);
                            break;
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
        bb.putInt(area, 8);
        bb.putInt(start, 16);
        // A null writeData is sent as length 0 with no data bytes, so the fixed header is always
        // complete.
        bb.putInt(writeData == null ? 0 : writeData.length, 16);
        if (writeData != null) {
            bb.put(writeData);
        }
        if (filter != null) {
            byte[] bt = filter.toBytes();
            // The filter goes out as id 1, a 16-bit length and its bytes. The password goes out as
            // id 2 and its raw bytes with no length, which is the layout the constructor reads
            // back.
            bb.putInt(1, 8);
            bb.putInt(bt.length, 16);
            bb.put(bt);
        }
        if (password != null) {
            bb.putInt(2, 8);
            bb.put(password);
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        String[] err = {"Success.", "Port parameter error.", "Filter parameter error.", "Write parameter error.",
                "Access password error.", "Tag not found or write failure.", "Other error."};
        if (cData != null && cData.length > 0) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < err.length) {
                setRtMsg(err[cData[0]]);
            }
        }
    }
}
