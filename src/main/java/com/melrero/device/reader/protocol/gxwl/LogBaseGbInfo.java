/*
 * Reuses the 6C tag layout under its own message id; setResult(int) keeps only the low byte.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * GB 标签数据上报 (基带主动上传, 0x30), 数据格式同 LogBaseEpcInfo
 */
public class LogBaseGbInfo extends LogBaseEpcInfo {

    public LogBaseGbInfo() {
        msgType.msgId = 0x30;
    }

    public void setResult(int result) {
        setResult((byte) result);
    }
}
