/*
 * Sets how one GPI port triggers a command. The request holds the port, the start condition, a
 * length-prefixed command and the end condition, then optional delay and level-upload parameters.
 * The reply is one result byte. Integer.MAX_VALUE marks an optional value as unset, so pack writes
 * only what was given and the parsing constructor leaves absent ones unset. The byte and hex
 * setters keep the two command forms matched.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.HexUtils;
import com.melrero.device.reader.utils.StringUtils;

/**
 * 设置 GPI 触发方式 (0x0B).
 * 数据: GPI端口(8), 触发开始条件(8), 触发指令长度(16)+触发指令, 触发结束条件(8),
 * 可选参数: 0x01 延时停止时间(16, 单位10ms), 0x02 电平上传开关(8). 回复: 结果码(8).
 * 触发指令为一帧 GXWL 指令去掉帧头与 CRC 的部分 (协议控制字, 数据长度, 数据), 见 MsgAppGetGpiTrigger.getFullCommandData().
 */
public class MsgAppSetGpiTrigger extends Message {

    private static final String[] ERROR_MSG = {"Success.", "Port index error."};

    private int gpiPort;
    private int triggerStart; // 0-不触发 1-低电平 2-高电平 3-上升沿 4-下降沿 5-任意电平
    private byte[] triggerCommand;
    private String hexTriggerCommand;
    private int triggerOver; // 0-不结束 1-低电平 2-高电平 3-上升沿 4-下降沿 5-任意电平 6-延时结束
    /**
     * Larger than any 16-bit delay, so it cannot be mistaken for a real one; a delay of 100 in 10
     * ms units is one second.
     */
    private int overDelayTime = Integer.MAX_VALUE; // Integer.MAX_VALUE 为未设置
    /**
     * Same sentinel; a value of 0 is a real setting and is sent.
     */
    private int levelUploadSwitch = Integer.MAX_VALUE;

    public int getGpiPort() {
        return gpiPort;
    }

    public void setGpiPort(int gpiPort) {
        this.gpiPort = gpiPort;
    }

    public int getTriggerStart() {
        return triggerStart;
    }

    public void setTriggerStart(int triggerStart) {
        this.triggerStart = triggerStart;
    }

    public byte[] getTriggerCommand() {
        return triggerCommand;
    }

    public void setTriggerCommand(byte[] triggerCommand) {
        this.triggerCommand = triggerCommand;
        this.hexTriggerCommand = triggerCommand == null ? "" : HexUtils.bytes2HexString(triggerCommand);
    }

    public String getHexTriggerCommand() {
        return hexTriggerCommand;
    }

    public void setHexTriggerCommand(String hexTriggerCommand) {
        this.hexTriggerCommand = hexTriggerCommand;
        // A null or empty hex string clears the byte form, keeping both fields consistent.
        this.triggerCommand = StringUtils.isNullOfEmpty(hexTriggerCommand) ? null : HexUtils.hexString2Bytes(hexTriggerCommand);
    }

    public int getTriggerOver() {
        return triggerOver;
    }

    public void setTriggerOver(int triggerOver) {
        this.triggerOver = triggerOver;
    }

    public int getOverDelayTime() {
        return overDelayTime;
    }

    public void setOverDelayTime(int overDelayTime) {
        this.overDelayTime = overDelayTime;
    }

    public int getLevelUploadSwitch() {
        return levelUploadSwitch;
    }

    public void setLevelUploadSwitch(int levelUploadSwitch) {
        this.levelUploadSwitch = levelUploadSwitch;
    }

    public MsgAppSetGpiTrigger() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x0B;
    }

    public MsgAppSetGpiTrigger(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer bb = BitBuffer.wrap(data);
                gpiPort = bb.getIntUnsigned(8);
                triggerStart = bb.getIntUnsigned(8);
                // The 16-bit length is read first and sizes the array that receives the command
                // bytes.
                setTriggerCommand(bb.get(new byte[bb.getIntUnsigned(16)]));
                triggerOver = bb.getIntUnsigned(8);
                // Optional parameters are read by ID until the payload ends; a parse error keeps
                // the fields set so far.
                while (bb.position() / 8 < data.length) {
                    switch (bb.getIntUnsigned(8)) {
                        case 0x01: overDelayTime = bb.getIntUnsigned(16); break;
                        case 0x02: levelUploadSwitch = bb.getIntUnsigned(8); break;
                        default: break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putInt(gpiPort, 8);
        bb.putInt(triggerStart, 8);
        // A null command still writes a zero length, so the end condition always sits right after
        // the command.
        bb.putInt(triggerCommand == null ? 0 : triggerCommand.length, 16);
        if (triggerCommand != null) {
            bb.put(triggerCommand);
        }
        bb.putInt(triggerOver, 8);
        // Only set optional values are written. With both unset, a 3-byte command gives 1+1+2+3+1
        // = 8 bytes.
        if (overDelayTime != Integer.MAX_VALUE) {
            bb.putInt(0x01, 8);
            bb.putInt(overDelayTime, 16);
        }
        if (levelUploadSwitch != Integer.MAX_VALUE) {
            bb.putInt(0x02, 8);
            bb.putInt(levelUploadSwitch, 8);
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackPack() {
        cData = new byte[]{getRtCode()};
        dataLen = 1;
    }

    @Override
    public void ackUnpack() {
        // Only a one-byte reply is taken as a result code; codes missing from ERROR_MSG leave the
        // message text unset.
        if (cData != null && cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < ERROR_MSG.length) setRtMsg(ERROR_MSG[cData[0]]);
        }
    }
}
