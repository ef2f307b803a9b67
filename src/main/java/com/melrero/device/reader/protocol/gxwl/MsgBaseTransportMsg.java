/*
 * Wraps an arbitrary byte payload for message id 0xA1 as an 8-bit mode, a 16-bit length and then
 * the bytes themselves. pack writes that layout into cData, and ackUnpack reads the same layout
 * from a reply back into transportMode and bTransportData.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

public class MsgBaseTransportMsg extends Message {
    private int transportMode;
    private byte bTransportData[];

    public int getTransportMode() {
        return transportMode;
    }

    public void setTransportMode(int transportMode) {
        this.transportMode = transportMode;
    }

    public byte[] getbTransportData() {
        return bTransportData;
    }

    public void setbTransportData(byte[] bTransportData) {
        this.bTransportData = bTransportData;
    }


    public MsgBaseTransportMsg() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";

            msgType.msgId = (byte)0xA1;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    @Override
    public void pack() {
        try {
            BitBuffer bbData = BitBuffer.allocateDynamic();

            bbData.putInt(transportMode, 8);
            // A null payload is sent as length 0 with no data bytes. For example, three data bytes
            // give a six-byte cData: one mode byte, two length bytes and the three data bytes.
            int iDataLen = 0;
            if (bTransportData != null) {
                iDataLen = bTransportData.length;
            }

            bbData.putInt(iDataLen, 16);
            if (iDataLen > 0) {
                bbData.put(bTransportData);
            }

            cData = bbData.asByteArray();
            dataLen = cData.length;
        } catch (Exception e) {
        }
    }

    /**
     * Overridden with an empty body, so no payload is built for an acknowledgement of this
     * message.
     */
    @Override
    public void ackPack() {

    }

    @Override
    public void ackUnpack() {
        try {
            if (cData != null && cData.length > 0) {
                BitBuffer bbData = BitBuffer.wrap(cData);
                bbData.position(0);

                transportMode = bbData.getIntUnsigned(8);
                int iDataLen = bbData.getIntUnsigned(16);
                // When the length is zero, bTransportData keeps whatever value it held before.
                if (iDataLen > 0) {
                    bTransportData = new byte[iDataLen];
                    bTransportData = bbData.get(bTransportData);
                }
            }
        } catch (Exception e) {

        }
    }
}
