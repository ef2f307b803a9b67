/*
 * Sends an empty request and fills the inherited hub map from the reply through
 * MsgBaseSetAntennaHub.read; rtCode is forced to 0 because the reply carries fields, not a status
 * byte.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读取天线组合: 请求无数据; 回复字段与 MsgBaseSetAntennaHub 的请求相同
 */
public class MsgBaseGetAntennaHub extends MsgBaseSetAntennaHub {
    public MsgBaseGetAntennaHub() {
        msgType.msgId = (byte) 0x08;
    }

    public MsgBaseGetAntennaHub(byte[] data) {
        this();
    }

    @Override
    public void pack() {
        cData = null;
        dataLen = 0;
    }

    @Override
    public void ackUnpack() {
        if (cData != null && cData.length > 0) {
            read(cData);
            setRtCode((byte) 0x00);
        }
    }
}
