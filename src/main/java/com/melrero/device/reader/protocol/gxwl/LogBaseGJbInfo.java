/*
 * Reuses the GB and 6C tag layout, changing only the message id.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * GJB 标签数据上报 (基带主动上传, 0x40), 数据格式同 LogBaseEpcInfo
 */
public class LogBaseGJbInfo extends LogBaseGbInfo {

    public LogBaseGJbInfo() {
        msgType.msgId = 0x40;
    }
}
