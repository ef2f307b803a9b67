/*
 * Sends msgId 0x0a without data and decodes the reply into the fields inherited from
 * MsgBaseSetTagLog.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 读取标签上传过滤参数: 请求无数据; 回复字段与 MsgBaseSetTagLog 的请求相同
 */
public class MsgBaseGetTagLog extends MsgBaseSetTagLog {
    public MsgBaseGetTagLog() {
        msgType.msgId = (byte) 0x0a;
    }

    public MsgBaseGetTagLog(byte[] data) {
        this();
    }

    @Override
    public void pack() {
        cData = null;
        dataLen = 0;
    }

    @Override
    public void ackUnpack() {
        // A null or zero-length reply skips parsing and keeps the current return code instead of
        // reporting 0x00.
        if (cData != null && cData.length > 0) {
            read(cData);
            setRtCode((byte) 0x00);
        }
    }
}
