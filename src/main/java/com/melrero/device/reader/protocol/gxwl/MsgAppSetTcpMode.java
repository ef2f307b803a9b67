/*
 * Encodes and decodes the network mode command: a mandatory mode byte followed by optional tagged
 * fields for the server port, client target IP and client target port. The ports use
 * Integer.MAX_VALUE and the IP uses null as their not-set value. pack writes a port tag only when
 * that port is set, and hands the IP and its tag to MsgAppSetEthernetIP.putIp. unpack serves both
 * the decoding constructor and read replies that share this layout.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 设置网络连接模式 (0x07).
 * 数据: tcpMode(8, 0-服务端 1-客户端), 可选参数: 0x01 服务端端口(16), 0x02 客户端目标IP(4字节), 0x03 客户端目标端口(16).
 * 回复: 结果码(8).
 */
public class MsgAppSetTcpMode extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Parameter error."};

    /**
     * 0 selects server and 1 client. It is always written, even when no optional field is set.
     */
    private int tcpMode;
    private int serverPort = Integer.MAX_VALUE; // Integer.MAX_VALUE 为未设置
    private String clientIp;
    private int clientPort = Integer.MAX_VALUE;

    public int getTcpMode() {
        return tcpMode;
    }

    public void setTcpMode(int tcpMode) {
        this.tcpMode = tcpMode;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public MsgAppSetTcpMode() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x07;
    }

    public MsgAppSetTcpMode(byte[] data) {
        this();
        unpack(data);
    }

    /**
     * 解析数据 (请求的数据, 也是读取消息的回复)
     */
    void unpack(byte[] data) {
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                tcpMode = bb.getIntUnsigned(8);
                // Each pass reads one tag and then its value. Ports are 16-bit, and the IP is read
                // through MsgAppSetEthernetIP.getIp. An exception part-way through keeps the
                // fields decoded so far.
                while (bb.position() / 8 < data.length) {
                    switch (bb.getIntUnsigned(8)) {
                        case 0x01: serverPort = bb.getIntUnsigned(16); break;
                        case 0x02: clientIp = MsgAppSetEthernetIP.getIp(bb); break;
                        case 0x03: clientPort = bb.getIntUnsigned(16); break;
                        default: break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        // Any exception, for example from the IP helper, is swallowed and leaves cData and dataLen
        // as they were before this call.
        try {
            BitBuffer bb = BitBuffer.allocateDynamic();
            bb.putInt(tcpMode, 8);
            if (serverPort != Integer.MAX_VALUE) {
                bb.putInt(0x01, 8);
                bb.putInt(serverPort, 16);
            }
            // Placed between the two port tags so the written order matches the decoding order
            // 0x01, 0x02, 0x03.
            MsgAppSetEthernetIP.putIp(bb, 0x02, clientIp);
            if (clientPort != Integer.MAX_VALUE) {
                bb.putInt(0x03, 8);
                bb.putInt(clientPort, 16);
            }
            cData = bb.asByteArray();
            dataLen = cData.length;
        } catch (Exception ex) {
        }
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
