/*
 * Represents the app-category log message for a GPI trigger: the port, its level and the system
 * time of the trigger. The constructor fixes the message type and id and starts with an empty
 * payload. ackPack encodes the three fields into cData, and ackUnpack decodes cData back into
 * them, so the two are mirror layouts.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.DateTimeUtils;

import java.util.Date;

public class LogAppGpiStart extends Message {

    /**
     * The -1 defaults mark fields that have not been set. ackUnpack reads 8 unsigned bits, so
     * decoded values fall in 0 to 255.
     */
    private int gpiPort = -1; // 触发gpi
    private int gpiPortLevel = -1; // 触发类型
    private Date systemTime = new Date(); // 发生触发时的系统时间

    public LogAppGpiStart() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = EnumG.MSG_TYPE_BIT_APP;
            msgType.msgId = EnumG.AppLogMid_gpi;
            msgType.mt_12 = "1";
            dataLen = 0;
        } catch (Exception e) {

        }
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
    public void pack() {
        // No payload is built here; the fields are encoded only by ackPack.
        super.pack();
    }

    @Override
    public void ackPack() {
        try {
            BitBuffer buffer = BitBuffer.allocateDynamic();
            // 触发gpi 8
            buffer.putLong(gpiPort, 8);
            // 触发类型 8
            buffer.putLong(gpiPortLevel, 8);
            // 发生触发时的系统时间 64
            long iMs = DateTimeUtils.UTC(systemTime);
            // The time is split into whole seconds and sub-second microseconds, each stored in 32
            // bits. For example, 1234567 ms becomes 1234 and 567000.
            buffer.putLong(iMs/1000, 32);
            buffer.putLong((iMs%1000)*1000, 32);
            cData = buffer.asByteArray();
            dataLen = cData.length;
        } catch (Exception e) {

        }
    }

    @Override
    public void ackUnpack() {
        // An empty or null payload leaves the fields at their previous values.
        if (cData != null && cData.length > 0) {
            BitBuffer buffer = BitBuffer.wrap(cData);
            buffer.position(0);

            gpiPort = buffer.getIntUnsigned(8);
            gpiPortLevel = buffer.getIntUnsigned(8);
            // 精确到毫秒
            long utcS = buffer.getLong(32);
            // This reverses ackPack by turning microseconds back into milliseconds. For example,
            // 1234 and 567000 give 1234 * 1000 + 567 = 1234567 ms.
            long utcMs = buffer.getLong(32)/1000;
            systemTime = DateTimeUtils.fromUTC(Long.valueOf(utcS * 1000 + utcMs));
        }
    }
}
