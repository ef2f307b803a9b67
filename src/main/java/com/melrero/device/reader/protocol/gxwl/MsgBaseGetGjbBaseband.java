/*
 * Same opaque-payload exchange as the 0xe3 baseband message, but under message id 0xe5 in group
 * "0010". tmpData is filled either from the byte[] constructor or from ackUnpack, and ackPack
 * copies it into cData. The query body stays empty because pack does nothing.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

public class MsgBaseGetGjbBaseband extends Message {
    private byte[] tmpData;

    public byte[] getTmpData() {
        return tmpData;
    }

    public void setTmpData(byte[] tmpData) {
        this.tmpData = tmpData;
    }

    public MsgBaseGetGjbBaseband() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0010";
            this.msgType.msgId = (byte) 0xe5;//BASEBAND查询
            this.dataLen = 0;
        }catch (Exception e) {}
    }

    public MsgBaseGetGjbBaseband(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                // A null or empty array is ignored, so tmpData stays null in that case.
                this.tmpData = data;
            }
        }catch (Exception e) {}
    }

    @Override
    public void pack() {

    }

    @Override
    public void ackPack() {
        try {
            BitBuffer bb = BitBuffer.allocateDynamic();
            bb.put(this.tmpData);

            this.cData = bb.asByteArray();
            this.dataLen = this.cData.length;
        }catch (Exception e) {}
    }

    @Override
    public void ackUnpack() {
        if (this.cData != null && this.cData.length > 0) {
            this.tmpData = this.cData;
            // Success is recorded only after a non-empty reply has been copied; otherwise the
            // return code is left untouched.
            this.setRtCode((byte) 0x00);
        }
    }
}
