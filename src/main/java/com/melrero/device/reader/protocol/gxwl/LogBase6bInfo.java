/*
 * Decodes a 6B tag report from the baseband. ackUnpack clears the per-frame fields, reads the
 * length-prefixed tag id and the antenna number, then walks the PID-tagged optional fields until
 * the data ends. User data is kept both as raw bytes and as hex text, while the id is kept as hex
 * text only.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.HexUtils;

/**
 * 6B 标签数据上报 (基带主动上传, 0x20).
 * 数据: TID长度(16) | TID(UID, 8 字节) | 天线号(8) | 可选参数(PID(8) + 值):
 * 0x01 RSSI(8) | 0x02 读取结果(8) | 0x04 用户数据(长度16+数据)
 */
public class LogBase6bInfo extends Message {
    private String tid;
    private String userdata;
    private byte[] bUser;
    private byte antId;
    private byte rssi;
    private byte result = (byte) 0xFF;

    public LogBase6bInfo() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = 0x20;
            msgType.mt_12 = "1";
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    public String getTid() {
        return tid;
    }

    public String getUserdata() {
        return userdata;
    }

    public byte[] getbUser() {
        return bUser;
    }

    public Byte getAntId() {
        return antId;
    }

    public Byte getRssi() {
        return rssi;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    /**
     * 读取结果不清除 (GxBase 在解析前置 0), 其余字段按本帧重置后解析
     */
    @Override
    public void ackUnpack() {
        tid = null;
        userdata = null;
        bUser = null;
        antId = 0;
        rssi = 0;
        if (cData == null || cData.length == 0) {
            return;
        }
        // A read past the end throws inside the try and is swallowed, leaving the fields decoded
        // up to that point.
        try {
            BitBuffer bb = BitBuffer.wrap(cData);
            // Length of the id in bytes; when it is 0, no id bytes follow and tid stays null.
            int len = bb.getIntUnsigned(16);
            if (len > 0) {
                tid = HexUtils.bytes2HexString(bb.get(new byte[len]));
            }
            antId = (byte) bb.getIntUnsigned(8);
            // position() counts bits, so dividing by 8 compares the whole bytes read against the
            // data length.
            while (bb.position() / 8 < cData.length) {
                switch (bb.getIntUnsigned(8)) {
                    case 0x01:
                        rssi = (byte) bb.getIntUnsigned(8);
                        break;
                    case 0x02:
                        result = (byte) bb.getIntUnsigned(8);
                        break;
                    case 0x04:
                        bUser = bb.get(new byte[bb.getIntUnsigned(16)]);
                        userdata = HexUtils.bytes2HexString(bUser);
                        break;
                    // An unknown PID consumes only its own byte, so the byte after it is read as
                    // the next PID.
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }
}
