/*
 * Carries the UDP report settings: on/off byte, server IPv4 address, 16-bit port and 16-bit report
 * cycle, in that fixed order with no tags. The decoding constructor reads all four by position.
 * pack skips the port or cycle when it still holds Integer.MAX_VALUE, so a partly set message is
 * shorter than a full one. The reply is a single result byte.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 设置 UDP 上报 (0x27). 数据与 MsgAppGetUdpReport 的回复相同: 开关(8), 服务器IP(4字节), 端口(16), 上报周期(16).
 * 回复: 结果码(8).
 */
public class MsgAppSetUdpReport extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Parameter error."};

    private int onOff;
    private String reportIp; // UDP上报服务器IP
    private int reportPort = Integer.MAX_VALUE; // UDP上报服务器端口, Integer.MAX_VALUE 为不写
    private int cycle = Integer.MAX_VALUE; // 上报周期

    public int getOnOff() {
        return onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    public String getReportIp() {
        return reportIp;
    }

    public void setReportIp(String reportIp) {
        this.reportIp = reportIp;
    }

    public int getReportPort() {
        return reportPort;
    }

    public void setReportPort(int reportPort) {
        this.reportPort = reportPort;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public MsgAppSetUdpReport() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x27;
    }

    public MsgAppSetUdpReport(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                // Fields are read in fixed order. If data ends early, the exception is swallowed
                // and later fields keep their defaults, so reportPort or cycle may stay at
                // Integer.MAX_VALUE.
                onOff = bb.getIntUnsigned(8);
                reportIp = MsgAppSetEthernetIP.getIp(bb);
                reportPort = bb.getIntUnsigned(16);
                cycle = bb.getIntUnsigned(16);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        try {
            // Exceptions leave cData and dataLen unchanged.
            BitBuffer bb = BitBuffer.allocateDynamic();
            bb.putInt(onOff, 8);
            // Tag 0 is passed to the shared IP writer, and whatever it writes sits between the
            // switch byte and the port.
            MsgAppSetEthernetIP.putIp(bb, 0, reportIp);
            if (reportPort != Integer.MAX_VALUE) {
                bb.putInt(reportPort, 16);
            }
            // Port and cycle are untagged and told apart only by position, so the cycle decodes in
            // its own slot only when reportPort is also written; set both or neither.
            if (cycle != Integer.MAX_VALUE) {
                bb.putInt(cycle, 16);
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
