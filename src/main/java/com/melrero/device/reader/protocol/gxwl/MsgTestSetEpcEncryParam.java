/*
 * Sends a password value for msgType with mt_8_11 "0101" and msgId 0x13 as a single 16-bit field,
 * which the byte-array constructor reads and pack writes; ackUnpack takes the one-byte return code
 * and maps it to text.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

public class MsgTestSetEpcEncryParam extends Message {
    private int password;

    public int getPassword() {
        return password;
    }

    public void setPassword(int password) {
        this.password = password;
    }

    public MsgTestSetEpcEncryParam() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0101";
            this.msgType.msgId = 0x13;
            this.dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public MsgTestSetEpcEncryParam(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buffer = BitBuffer.wrap(data);
                buffer.position(0); //Set the position to the read buffer.

                // Read unsigned, so wire bytes FF FF come back as 65535.
                this.password = buffer.getIntUnsigned(16);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void pack(){
        BitBuffer buffer = BitBuffer.allocateDynamic();
        // Only 16 bits are written, so the password must lie in 0 to 65535 to come back unchanged
        // through the constructor.
        buffer.putInt(this.password, 16);

        this.cData = buffer.asByteArray();
        this.dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
            put((byte) 0x00, "Success.");
            put((byte) 0x01, "Other error.");
        }};

        // A reply must be exactly one byte long; any other length leaves rtCode and rtMsg unset.
        if (cData != null && cData.length == 1) {
            this.setRtCode(cData[0]);

            if (dicErrorMsg.containsKey(cData[0])) {
                this.setRtMsg(dicErrorMsg.get(cData[0]));
            }
        }
    }
}
