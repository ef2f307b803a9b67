/*
 * Carries the GPI trigger-end log uploaded by the reader. ackPack encodes the port, the level and
 * the end time split into seconds and microseconds, and ackUnpack decodes the same layout back
 * into the fields.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.DateTimeUtils;

import java.util.Date;

/**
 * GPI 触发结束日志 (APP 类, 上传). 数据与 LogAppGpiStart 相同: 端口(8), 电平(8), UTC 秒(32), 微秒(32).
 */
public class LogAppGpiOver extends Message {

    private int gpiPort = -1; // 触发gpi
    private int gpiPortLevel = -1; // 触发类型
    private Date systemTime = new Date(); // 触发结束时的系统时间

    public LogAppGpiOver() {
        msgType.mt_8_11 = EnumG.MSG_TYPE_BIT_APP;
        msgType.msgId = EnumG.AppLogMid_gpiOver;
        msgType.mt_12 = "1";
    }

    public int getGpiPort() {
        return gpiPort;
    }

    public void setGpiPort(int gpiPort) {
        this.gpiPort = gpiPort;
    }

    public int getGpiPortLevel() {
        return gpiPortLevel;
    }

    public void setGpiPortLevel(int gpiPortLevel) {
        this.gpiPortLevel = gpiPortLevel;
    }

    public Date getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(Date systemTime) {
        this.systemTime = systemTime;
    }

    @Override
    public void ackPack() {
        try {
            BitBuffer buffer = BitBuffer.allocateDynamic();
            buffer.putLong(gpiPort, 8);
            buffer.putLong(gpiPortLevel, 8);
            // The UTC value is treated as milliseconds: 1234567 ms is written as 1234 seconds and
            // 567000 microseconds.
            long iMs = DateTimeUtils.UTC(systemTime);
            buffer.putLong(iMs / 1000, 32);
            buffer.putLong((iMs % 1000) * 1000, 32);
            // If any exception is thrown, cData and dataLen keep the values they had before the
            // call.
            cData = buffer.asByteArray();
            dataLen = cData.length;
        } catch (Exception e) {
        }
    }

    @Override
    public void ackUnpack() {
        // Null or empty data leaves every field at its previous value.
        if (cData != null && cData.length > 0) {
            BitBuffer buffer = BitBuffer.wrap(cData);
            gpiPort = buffer.getIntUnsigned(8);
            gpiPortLevel = buffer.getIntUnsigned(8);
            long utcS = buffer.getLong(32);
            // Microseconds are divided back to milliseconds, so any sub-millisecond part is
            // dropped; for example, 567000 gives 567.
            long utcMs = buffer.getLong(32) / 1000;
            systemTime = DateTimeUtils.fromUTC(Long.valueOf(utcS * 1000 + utcMs));
        }
    }
}
