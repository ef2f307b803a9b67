/*
 * Reports Wi-Fi connection status purely through the result code. The reply is that one byte, and
 * parsing maps codes 0 and 1 to a message.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 获取 Wi-Fi 连接状态 (0x34). 请求无数据. 回复: 结果码(8).
 */
public class MsgAppGetWifiConnectStatus extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Wifi disabled."};

    public MsgAppGetWifiConnectStatus() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x34;
    }

    @Override
    public void ackPack() {
        cData = new byte[]{getRtCode()};
        dataLen = 1;
    }

    @Override
    public void ackUnpack() {
        // Only a one-byte reply is accepted; other lengths leave the result code unchanged.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < ERROR_MSG.length) setRtMsg(ERROR_MSG[cData[0]]);
        }
    }
}
