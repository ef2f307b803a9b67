/*
 * Carries one firmware upgrade packet and its acknowledgement, for msgType with mt_8_11 "0100" and
 * msgId 0x0. pack and the byte-array constructor use a 32-bit packetNumber, a 16-bit length and
 * the content bytes. ackPack and ackUnpack use a 5-byte reply made of the same packetNumber and a
 * one-byte result, so each reply can be matched to the packet it answers.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 固件升及回传消息，回传相同的报文序号。
 */
public class MsgUpgradeApp extends Message{
    /**
     * Boxed, so pack and ackPack need it set: pack throws NullPointerException on null, while
     * ackPack's catch swallows the exception and leaves cData as it was.
     */
    private Long packetNumber;
    private byte packetResult;
    private byte[] packetContent;

    public MsgUpgradeApp(){
        try{
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0100";
            this.msgType.msgId = 0x0;
            this.dataLen = 0;
        }catch (Exception ignored){}
    }

    public MsgUpgradeApp(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buffer = BitBuffer.wrap(data);
                buffer.position(0); //Set the position to the read buffer.

                this.packetNumber = buffer.getLongUnsigned(32);
                // A zero length leaves packetContent null rather than an empty array.
                int contentLen = buffer.getIntUnsigned(16);
                if (contentLen > 0) {
                    this.packetContent = buffer.get(new byte[contentLen]);
                }
            }
        }catch (Exception ignored) {}
    }

    public Long getPacketNumber() {
        return packetNumber;
    }

    public void setPacketNumber(Long packetNumber) {
        this.packetNumber = packetNumber;
    }

    public byte[] getPacketContent() {
        return packetContent;
    }

    public void setPacketContent(byte[] packetContent) {
        this.packetContent = packetContent;
    }

    public byte getPacketResult() {
        return packetResult;
    }

    public void setPacketResult(byte packetResult) {
        this.packetResult = packetResult;
    }

    /**
     * 表述数据打包的过程。
     */
    @Override
    public void pack(){
        BitBuffer buffer = BitBuffer.allocateDynamic();

        // 将数据按位转成 byte-buffer 对象。
        buffer.put(this.packetNumber.longValue(),32);
        // With no content the length field is omitted too, so the payload is just the 4-byte
        // packet number. A packet with two content bytes packs to 4 + 2 + 2 = 8 bytes.
        if (this.packetContent != null && this.packetContent.length > 0) {
            buffer.putInt(this.packetContent.length,16);
            buffer.put(this.packetContent,8);
        }

        this.cData = buffer.asByteArray();
        this.dataLen = cData.length;
    }

    /**
     * 表述ack数据打包的过程。
     */
    @Override
    public void ackPack(){
        try {
            BitBuffer buffer = BitBuffer.allocateDynamic();
            buffer.putLong(this.packetNumber.longValue(), 32);
            // The result byte follows the packet number, giving the 5-byte layout that ackUnpack
            // expects.
            buffer.put(this.packetResult);

            this.cData = buffer.asByteArray();
            this.dataLen = cData.length;
        }catch (Exception ignored){}
    }

    /**
     * 描述数据解包的过程。
     */
    @Override
    public void ackUnpack(){
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
            put((byte) 0x00, "Success.");
            put((byte) 0x01, "Save.");
        }};

        // Replies of any other length are ignored, leaving packetNumber and rtCode untouched;
        // result code 0x01 maps to "Save.".
        if(cData != null && cData.length == 5){
            BitBuffer buffer = BitBuffer.wrap(this.cData);
            buffer.position(0);

            this.packetNumber = buffer.getLongUnsigned(32);
            this.setRtCode(buffer.getByte());

            if (dicErrorMsg.containsKey(this.getRtCode())) {
                this.setRtMsg(dicErrorMsg.get(this.getRtCode()));
            }
        }
    }
}
