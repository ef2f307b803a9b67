/*
 * Carries one baseband firmware packet and the reply that acknowledges it. The request is a 32-bit
 * packet number, optionally followed by a 16-bit length and the content; the reply is the packet
 * number and a result byte. ackPack builds that five-byte reply from the current packetNumber and
 * rtCode, and ackUnpack parses it back, so the two must keep the same layout.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 基带升级, 由本机转发给基带, 格式同 MsgUpgradeApp.
 * 请求: 包序号(32) | [长度(16) | 包内容]. 回复: 包序号(32) | 结果(8).
 */
public class MsgUpgradeBaseband extends Message {
    private long packetNumber;
    private byte[] packetContent;

    public MsgUpgradeBaseband() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0100";
            msgType.msgId = 0x01;
            dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public MsgUpgradeBaseband(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buffer = BitBuffer.wrap(data);
                packetNumber = buffer.getLongUnsigned(32);
                int len = buffer.getIntUnsigned(16);
                // A zero length leaves packetContent null. This mirrors pack, which writes no
                // length field when the content is null or empty.
                if (len > 0) {
                    packetContent = buffer.get(new byte[len]);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void pack() {
        BitBuffer buffer = BitBuffer.allocateDynamic();
        buffer.putLong(packetNumber, 32);
        // When only the packet number is sent, the constructor's 16-bit length read runs out of
        // bytes. The exception is caught, so packetContent stays null there too.
        if (packetContent != null && packetContent.length > 0) {
            buffer.putInt(packetContent.length, 16);
            buffer.put(packetContent);
        }
        cData = buffer.asByteArray();
        dataLen = cData.length;
    }

    /**
     * 基带无回复时回给上位机: 包序号 + 返回码
     */
    @Override
    public void ackPack() {
        BitBuffer buffer = BitBuffer.allocateDynamic();
        buffer.putLong(packetNumber, 32);
        // Masking keeps the low 8 bits, so a negative code is written as its unsigned byte form.
        buffer.putInt(rtCode & 0xFF, 8);
        cData = buffer.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
            put((byte) 0x00, "Success.");
            put((byte) 0x01, "Failure.");
        }};
        // Only a five-byte reply is decoded. packetNumber is overwritten with the number echoed in
        // the reply, and codes 0 and 1 get text.
        if (cData != null && cData.length == 5) {
            BitBuffer buffer = BitBuffer.wrap(cData);
            packetNumber = buffer.getLongUnsigned(32);
            setRtCode(buffer.getByte());
            if (dicErrorMsg.containsKey(getRtCode())) {
                setRtMsg(dicErrorMsg.get(getRtCode()));
            }
        }
    }
}
