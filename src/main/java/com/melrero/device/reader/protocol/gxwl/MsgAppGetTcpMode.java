/*
 * Reads the network connection mode using the set-message layout. The request is empty, and the
 * reply is encoded by the parent's pack and decoded by its unpack.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读取网络连接模式 (0x08). 请求无数据.
 * 回复: 与 MsgAppSetTcpMode 的数据相同 (tcpMode(8), 0x01 服务端端口(16), 0x02 客户端目标IP(4字节), 0x03 客户端目标端口(16)).
 */
public class MsgAppGetTcpMode extends MsgAppSetTcpMode {

    public MsgAppGetTcpMode() {
        msgType.msgId = 0x08;
    }

    @Override
    public void pack() {
        cData = null;
        dataLen = 0;
    }

    @Override
    public void ackPack() {
        super.pack();
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length > 0) {
            unpack(cData);
            setRtCode((byte) 0);
        }
    }
}
