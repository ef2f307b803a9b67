/*
 * Frames every GXWL message. The byte[] constructor splits a received frame into type bits, an
 * optional RS485 address, the data and the CRC-covered bytes, and toBytes builds a frame from
 * msgType, rs485Address and cData. Subclasses fill cData in pack or ackPack and read it back in
 * ackUnpack, so encoding must run before toBytes and decoding after a frame is received. checkCrc
 * compares the received CRC with one computed over crcData, which only the constructor or toBytes
 * sets.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * GXWL 帧及所有消息的基类.
 * <pre>
 * 帧格式: 0x5A | 协议控制字(4) | [RS485地址(1), 仅当 mt_13 为 "1"] | 数据长度(2) | 数据 | CRC16(2)
 * 协议控制字(32位, 高位在前): bit31-16 协议类型及版本(0x0001), bit13 RS485标志(mt_13),
 * bit12 上传标志(mt_12, 读写器主动上传为 "1"), bit11-8 消息类别(mt_8_11), bit7-0 消息ID(msgId).
 * CRC16 (CCITT, 多项式 0x1021, 初值 0) 覆盖帧头 0x5A 之后直到数据结束的全部字节.
 * </pre>
 */
public class Message {

    public static final byte FRAME_HEAD = 0x5A;

    private static final int PROTOCOL_CONTROL = 0x0001;

    public MsgType msgType;
    /**
     * 数据长度
     */
    public int dataLen;
    /**
     * 数据
     */
    public byte[] cData;
    /**
     * 收到的整帧数据; 非空时发送方原样发出
     */
    public byte[] msgData;
    /**
     * CRC 覆盖的字节
     */
    public byte[] crcData;
    /**
     * RS485 地址
     */
    public byte rs485Address;

    protected byte rtCode = (byte) 0xFF;
    protected String rtMsg;

    /**
     * 由本机产生、不需要回复上位机的消息
     */
    private boolean unsynFlag = false;

    public Message() {
        msgType = new MsgType();
    }

    /**
     * 解析整帧数据
     */
    public Message(byte[] frame) {
        this();
        // Nine bytes is the smallest frame: the head, four control bytes, two length bytes and two
        // CRC bytes. Shorter or wrongly headed input leaves a default message with null data.
        if (frame == null || frame.length < 9 || frame[0] != FRAME_HEAD) {
            return;
        }
        msgData = frame;
        BitBuffer bb = BitBuffer.wrap(frame);
        // Skips the head byte, the 16-bit protocol field and the two unused bits, landing on the
        // RS485 flag at bit 13 of the control word.
        bb.position(8 + 16 + 2);
        msgType.mt_13 = bb.getIntUnsigned(1) == 1 ? "1" : "0";
        msgType.mt_12 = bb.getIntUnsigned(1) == 1 ? "1" : "0";
        msgType.mt_8_11 = toBinary(bb.getIntUnsigned(4), 4);
        msgType.msgId = (byte) bb.getIntUnsigned(8);
        int headLen = 5;
        if ("1".equals(msgType.mt_13)) {
            rs485Address = frame[5];
            headLen = 6;
            // With the RS485 flag set, the address byte sits before the length, so the read
            // position moves past it.
            bb.position(headLen * 8);
        }
        dataLen = bb.getIntUnsigned(16);
        headLen += 2;
        // Example without RS485 and with dataLen 3: the frame needs 7 + 3 + 2 = 12 bytes;
        // otherwise cData and crcData stay null and checkCrc fails.
        if (frame.length < headLen + dataLen + 2) {
            return;
        }
        cData = new byte[dataLen];
        System.arraycopy(frame, headLen, cData, 0, dataLen);
        // Covers the control word, the optional address, the length and the data: everything
        // between the head byte and the CRC.
        crcData = new byte[headLen - 1 + dataLen];
        System.arraycopy(frame, 1, crcData, 0, crcData.length);
    }

    /**
     * 组包: 由字段生成 cData
     */
    public void pack() {
        dataLen = cData == null ? 0 : cData.length;
    }

    /**
     * 组回复包: 由字段生成回复的 cData; 无数据的回复只带一个字节的 rtCode,
     * 转发基带的回复保留基带的数据
     */
    public void ackPack() {
        if (cData == null) {
            // The reply falls back to a single rtCode byte, which is 0xFF unless it was set.
            cData = new byte[]{rtCode};
            dataLen = 1;
        }
    }

    /**
     * 解析回复的 cData
     */
    public void ackUnpack() {
    }

    /**
     * 解析回复数据
     *
     * @param data 回复消息的数据部分
     */
    public void ackUnpack(byte[] data) {
        cData = data;
        // A null array is accepted and gives dataLen 0 before the subclass parse runs.
        dataLen = data == null ? 0 : data.length;
        ackUnpack();
    }

    public byte[] toBytes() {
        return toBytes(false);
    }

    /**
     * 生成整帧数据
     *
     * @param rs485 是否带 RS485 地址
     */
    public byte[] toBytes(boolean rs485) {
        // The frame carries the address when the caller asks for it or when the message was
        // received with the RS485 flag.
        boolean with485 = rs485 || "1".equals(msgType.mt_13);
        dataLen = cData == null ? 0 : cData.length;
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putInt(PROTOCOL_CONTROL, 16);
        // Two zero bits fill bits 15 and 14 so the 32-bit control word lines up.
        bb.putInt(0, 2);
        bb.putInt(with485 ? 1 : 0, 1);
        bb.putInt("1".equals(msgType.mt_12) ? 1 : 0, 1);
        bb.putInt(Integer.parseInt(msgType.mt_8_11, 2), 4);
        bb.putInt(msgType.msgId & 0xFF, 8);
        if (with485) {
            bb.putInt(rs485Address & 0xFF, 8);
        }
        bb.putInt(dataLen, 16);
        if (dataLen > 0) {
            bb.put(cData);
        }
        crcData = bb.asByteArray();
        int crc = crc16(crcData);

        byte[] frame = new byte[crcData.length + 3];
        frame[0] = FRAME_HEAD;
        System.arraycopy(crcData, 0, frame, 1, crcData.length);
        // The CRC goes out high byte first, matching how checkCrc reads it.
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    /**
     * 校验收到的帧
     */
    public boolean checkCrc() {
        if (msgData == null || crcData == null || msgData.length < crcData.length + 3) {
            return false;
        }
        // The CRC sits right after the head byte and crcData, for example at indexes 10 and 11 of
        // a 12-byte frame.
        int crc = ((msgData[crcData.length + 1] & 0xFF) << 8) | (msgData[crcData.length + 2] & 0xFF);
        return crc == crc16(crcData);
    }

    public static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // Shifts MSB first, and the final mask discards bits pushed above bit 15; for
                // example, the single byte 0x01 gives 0x1021.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static String toBinary(int value, int bits) {
        StringBuilder sb = new StringBuilder(Integer.toBinaryString(value));
        // Left-pads with zeros, so the value 2 with 4 bits becomes 0010.
        while (sb.length() < bits) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    public byte getRtCode() {
        return rtCode;
    }

    public void setRtCode(byte rtCode) {
        this.rtCode = rtCode;
    }

    public String getRtMsg() {
        return rtMsg;
    }

    public void setRtMsg(String rtMsg) {
        this.rtMsg = rtMsg;
    }

    public boolean isUnsynFlag() {
        return unsynFlag;
    }

    public void setUnsynFlag(boolean unsynFlag) {
        this.unsynFlag = unsynFlag;
    }

    /**
     * 协议控制字中的消息类型
     */
    public static class MsgType {
        /**
         * 消息类别, 4 位二进制文本
         */
        public String mt_8_11 = EnumG.MSG_TYPE_BIT_ERROR;
        /**
         * "1" 为读写器主动上传
         */
        public String mt_12 = "0";
        /**
         * "1" 为带 RS485 地址的帧
         */
        public String mt_13 = "0";
        public byte msgId;

        /**
         * 类别、上传标志与消息ID合成的键, 不含 RS485 标志
         */
        public int toInt() {
            // Example: upload flag 1, category 0010 and id 0x00 give the key 0x1200.
            return ("1".equals(mt_12) ? 1 << 12 : 0) | (Integer.parseInt(mt_8_11, 2) << 8) | (msgId & 0xFF);
        }
    }
}
