package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 读取网络连接模式 (0x08). 请求无数据.
 * 回复: tcpMode(8), 可选参数: 0x01 服务端端口(16), 0x02 客户端目标IP(4字节), 0x03 客户端目标端口(16).
 */
public class MsgAppGetTcpMode extends Message {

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

    public MsgAppGetTcpMode() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x08;
    }

    @Override
    public void pack() {
    }

    @Override
    public void ackPack() {
        try {
            BitBuffer bb = BitBuffer.allocateDynamic();
            bb.putInt(tcpMode, 8);
            if (serverPort != Integer.MAX_VALUE) {
                bb.putInt(0x01, 8);
                bb.putInt(serverPort, 16);
            }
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
    public void ackUnpack() {
        if (cData != null && cData.length > 0) {
            try {
                BitBuffer bb = BitBuffer.wrap(cData);
                tcpMode = bb.getIntUnsigned(8);
                while (bb.position() / 8 < cData.length) {
                    switch (bb.getIntUnsigned(8)) {
                        case 0x01: serverPort = bb.getIntUnsigned(16); break;
                        case 0x02: clientIp = MsgAppSetEthernetIP.getIp(bb); break;
                        case 0x03: clientPort = bb.getIntUnsigned(16); break;
                        default: break;
                    }
                }
            } catch (Exception ex) {
            }
            setRtCode((byte) 0);
        }
    }
}
