/*
 * Reads the Ethernet MAC address. The request is empty, and the reply converts between a separated
 * hex string and one raw byte per group.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读取以太网 MAC (0x06). 请求无数据. 回复: MAC(6字节).
 */
public class MsgAppGetEthernetMac extends Message {

    private String mac; // 形如 00:11:22:aa:bb:cc

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public MsgAppGetEthernetMac() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x06;
    }

    @Override
    public void pack() {
    }

    @Override
    public void ackPack() {
        try {
            // Colon and dash separators both work, so "00-11-22-aa-bb-cc" gives six parts and six
            // bytes; a null or empty mac yields an empty payload.
            String[] parts = mac == null || mac.isEmpty() ? new String[0] : mac.trim().split("[:-]");
            cData = new byte[parts.length];
            for (int i = 0; i < parts.length; i++) {
                cData[i] = (byte) Integer.parseInt(parts[i], 16);
            }
            dataLen = cData.length;
        } catch (Exception ex) {
        }
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (byte b : cData) {
                // Each byte is masked to 0..255 and printed as two lowercase hex digits, with
                // colons only between bytes.
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xFF));
            }
            mac = sb.toString();
            setRtCode((byte) 0);
        }
    }
}
