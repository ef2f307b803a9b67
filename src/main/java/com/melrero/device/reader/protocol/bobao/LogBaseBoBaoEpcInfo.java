/*
 * Builds an outgoing frame that carries one EPC byte sequence after a fixed five-byte header,
 * using the inherited Message fields cData, dataLen, crcData and msgData. The EpcInfo constructor
 * copies the tag bytes and stages them as the payload. pack then rewrites the payload as a
 * one-byte length followed by those bytes. toBytes frames whatever payload is staged when it is
 * called, so calling pack first changes the output.
 */
package com.melrero.device.reader.protocol.bobao;

import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.HexUtils;

public class LogBaseBoBaoEpcInfo extends Message {

    public byte[] boBaoHead;
    private int checkSum;

    private String epc;

    private byte[] bEpc;

    public LogBaseBoBaoEpcInfo() {
        boBaoHead = new byte[]{-52, 0, 1, -79, 33};
    }

    public LogBaseBoBaoEpcInfo(LogBaseEpcInfo epcInfo) {
        boBaoHead = new byte[]{-52, 0, 1, -79, 33};
        // pack needs bEpc, and only this branch sets it. The bytes are copied, so later changes to
        // the source array do not reach this message.
        if (epcInfo != null && epcInfo.getbEpc() != null) {
            bEpc = new byte[epcInfo.getbEpc().length];
            System.arraycopy(epcInfo.getbEpc(), 0, bEpc, 0, epcInfo.getbEpc().length);
            epc = HexUtils.bytes2HexString(bEpc);
            cData = bEpc;
            dataLen = cData.length;
        }
    }



    public String getEpc() {
        return epc;
    }

    /**
     * Only the hex string changes here. pack and toBytes still use bEpc and cData.
     */
    public void setEpc(String epc) {
        this.epc = epc;
    }

    @Override
    public void pack() {
        try {
            BitBuffer buffer = BitBuffer.allocateDynamic();

            // 长度
            buffer.putInt(bEpc.length, 8);

            // epc
            buffer.put(bEpc);

            cData = buffer.asByteArray();
            dataLen = cData.length;
        } catch (Exception e) {

        }
    }

    @Override
    public void ackPack() {

    }

    @Override
    public void ackUnpack() {

    }

    @Override
    public byte[] toBytes(boolean is485) {
        BitBuffer buffer = BitBuffer.allocateDynamic();

        // 包头
        buffer.put(boBaoHead);

        // 数据长度
        buffer.putInt(dataLen, 8);

        // 具体数据
        if (cData != null && cData.length > 0 && cData.length == dataLen) {
            buffer.put(cData);
        }

        // position counts bits, so dividing by 8 gives the number of bytes written so far. Those
        // bytes are read back from the start, and then the position is restored so the checksum
        // lands after them. A packed 12-byte EPC gives 5 + 1 + 13 = 19 checksummed bytes and a
        // 20-byte frame.
        int oPosition = buffer.position();
        crcData = new byte[buffer.position() / 8];
        buffer.position(0);
        crcData = buffer.get(crcData);
        buffer.position(oPosition);

        // CheckSum 8
        checkSum = CheckSumUtil.check(crcData);
        buffer.putInt(checkSum, 8);

        msgData = buffer.asByteArray();
        return buffer.asByteArray();
    }
}
