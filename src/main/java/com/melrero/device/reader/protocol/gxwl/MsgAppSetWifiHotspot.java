/*
 * Builds and parses the command that joins a Wi-Fi network. The payload starts with a
 * length-prefixed UTF-8 network name, then optional tagged fields for a length-prefixed UTF-8
 * password and a one-byte authentication type. A null password and Integer.MAX_VALUE mark the
 * fields that pack leaves out. The decoding constructor restores those same fields from whatever
 * tags it finds.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.nio.charset.StandardCharsets;

/**
 * 连接 Wi-Fi 热点 (0x33).
 * 数据: ESSID长度(16)+ESSID(UTF-8), 可选参数: 0x01 密码长度(16)+密码(UTF-8), 0x02 认证方式(8, 0/1-WPA/WPA2 2-WEP).
 * 回复: 结果码(8).
 */
public class MsgAppSetWifiHotspot extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Wifi disabled."};

    private String essid;
    private String password;
    private int certificationType = Integer.MAX_VALUE; // Integer.MAX_VALUE 为未设置

    public String getEssid() {
        return essid;
    }

    public void setEssid(String essid) {
        this.essid = essid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getCertificationType() {
        return certificationType;
    }

    public void setCertificationType(int certificationType) {
        this.certificationType = certificationType;
    }

    public MsgAppSetWifiHotspot() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x33;
    }

    public MsgAppSetWifiHotspot(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                // The 16-bit prefix counts bytes, not characters, so a name with multi-byte UTF-8
                // characters is read back whole.
                essid = new String(bb.get(new byte[bb.getIntUnsigned(16)]), StandardCharsets.UTF_8);
                // Tags after the name are read until the data ends. A length past the end throws,
                // and the catch keeps the fields decoded so far.
                while (bb.position() / 8 < data.length) {
                    switch (bb.getIntUnsigned(8)) {
                        case 0x01: password = new String(bb.get(new byte[bb.getIntUnsigned(16)]), StandardCharsets.UTF_8); break;
                        case 0x02: certificationType = bb.getIntUnsigned(8); break;
                        default: break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        // A null name is sent as a zero length with no bytes, so the name field is always present.
        byte[] b = (essid == null ? "" : essid).getBytes(StandardCharsets.UTF_8);
        bb.putInt(b.length, 16);
        bb.put(b);
        // An empty password still writes the tag with length 0, unlike null, which omits it; e.g.
        // "ab" adds 0x01, then 0x00 0x02, then two bytes.
        if (password != null) {
            b = password.getBytes(StandardCharsets.UTF_8);
            bb.putInt(0x01, 8);
            bb.putInt(b.length, 16);
            bb.put(b);
        }
        // The type goes out as one byte after the password tag, the same order the decoder
        // accepts.
        if (certificationType != Integer.MAX_VALUE) {
            bb.putInt(0x02, 8);
            bb.putInt(certificationType, 8);
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackPack() {
        cData = new byte[]{getRtCode()};
        dataLen = 1;
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < ERROR_MSG.length) setRtMsg(ERROR_MSG[cData[0]]);
        }
    }
}
