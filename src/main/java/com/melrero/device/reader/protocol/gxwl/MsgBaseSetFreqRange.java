/*
 * Carries one frequency-band index: pack writes it as the whole one-byte body, and read takes it
 * from the first byte, which is how MsgBaseGetFreqRange decodes its reply.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 设置频率范围: 频段索引(1, 0 国标 920~925MHz, 1 国标 840~845MHz, 2 国标 840~845 和 920~925MHz,
 * 3 FCC 902~928MHz, 4 ETSI 866~868MHz)
 */
public class MsgBaseSetFreqRange extends Message {
    private int freqRangeIndex;

    public MsgBaseSetFreqRange() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = (byte) 0x03;
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public MsgBaseSetFreqRange(byte[] data) {
        this();
        read(data);
    }

    public int getFreqRangeIndex() {
        return freqRangeIndex;
    }

    void read(byte[] data) {
        if (data != null && data.length > 0) {
            // Masking keeps indexes above 127 positive; any bytes after the first are ignored.
            freqRangeIndex = data[0] & 0xFF;
        }
    }

    @Override
    public void pack() {
        // The cast keeps only the low 8 bits, so an index of 256 would be sent as 0.
        cData = new byte[]{(byte) freqRangeIndex};
        dataLen = 1;
    }

    @Override
    public void ackUnpack() {
        String[] err = {"Success.", "Parameter reader is not supported.", "Save failure."};
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < err.length) {
                setRtMsg(err[cData[0]]);
            }
        }
    }
}
