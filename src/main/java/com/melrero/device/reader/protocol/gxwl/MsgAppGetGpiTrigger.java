/*
 * Reads the trigger setup of one GPI port. The request is the one-byte port number, and the reply
 * carries the full trigger definition, or a single result byte on failure. ackPack always writes
 * both optional parameters, while ackUnpack walks whatever parameter IDs follow the fixed part.
 * The byte and hex setters keep triggerCommand and hexTriggerCommand in step, and
 * getFullCommandData turns the stored command into a framed command.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.HexUtils;
import com.melrero.device.reader.utils.StringUtils;

/**
 * 读取 GPI 触发方式 (0x0C). 请求: GPI端口(8).
 * 回复: 与 MsgAppSetGpiTrigger 的数据相同 (GPI端口(8), 触发开始条件(8), 触发指令长度(16)+触发指令, 触发结束条件(8),
 * 0x01 延时停止时间(16), 0x02 电平上传开关(8)); 失败时只有结果码(8).
 * 本类也以 JSON 存于 Settings 的 GpiParamPort0..7 (Jackson), 故每个字段都有 getter/setter.
 */
public class MsgAppGetGpiTrigger extends Message {

    /**
     * Indexed by result code; codes outside the table leave the message text unset.
     */
    private static final String[] ERROR_MSG = {"Success.", "Port index error."};

    private int gpiPort;
    private int triggerStart;
    private byte[] triggerCommand;
    private String hexTriggerCommand;
    private int triggerOver;
    private int overDelayTime;
    private int levelUploadSwitch;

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
        // Updating either form always updates the other, so one can be serialized and the other
        // restored from it.
        this.hexTriggerCommand = triggerCommand == null ? "" : HexUtils.bytes2HexString(triggerCommand);
    }

    public String getHexTriggerCommand() {
        return hexTriggerCommand;
    }

    public void setHexTriggerCommand(String hexTriggerCommand) {
        this.hexTriggerCommand = hexTriggerCommand;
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

    /**
     * 触发指令的完整帧: 帧头 0x5A + 触发指令 + CRC16; 已是完整帧 (以 0x5A 开头) 的原样返回.
     */
    @JsonIgnore
    public byte[] getFullCommandData() {
        // A null or empty command, or one already starting with FRAME_HEAD, is returned as the
        // same array.
        if (triggerCommand == null || triggerCommand.length == 0 || triggerCommand[0] == FRAME_HEAD) {
            return triggerCommand;
        }
        // Three extra bytes hold the head and the two CRC bytes. A 5-byte command gives an 8-byte
        // frame, with the command at indexes 1..5 and the CRC at 6 and 7.
        byte[] full = new byte[triggerCommand.length + 3];
        full[0] = FRAME_HEAD;
        System.arraycopy(triggerCommand, 0, full, 1, triggerCommand.length);
        // The CRC covers only the command bytes, not the head, and is stored high byte first.
        int crc = crc16(triggerCommand);
        full[full.length - 2] = (byte) (crc >> 8);
        full[full.length - 1] = (byte) crc;
        return full;
    }

    public MsgAppGetGpiTrigger() {
        msgType.mt_8_11 = "0001";
        msgType.msgId = 0x0C;
    }

    public MsgAppGetGpiTrigger(byte[] data) {
        this();
        if (data != null && data.length > 0) {
            // Only the port byte is taken from the request; the other fields stay at their
            // defaults until a reply fills them.
            gpiPort = data[0] & 0xFF;
        }
    }

    @Override
    public void pack() {
        cData = new byte[]{(byte) gpiPort};
        dataLen = 1;
    }

    @Override
    public void ackPack() {
        // A nonzero result code turns the reply into that single byte, which ackUnpack recognises
        // by its length of 1.
        if (getRtCode() != 0) {
            cData = new byte[]{getRtCode()};
            dataLen = 1;
            return;
        }
        BitBuffer bb = BitBuffer.allocateDynamic();
        bb.putInt(gpiPort, 8);
        bb.putInt(triggerStart, 8);
        bb.putInt(triggerCommand == null ? 0 : triggerCommand.length, 16);
        if (triggerCommand != null) {
            bb.put(triggerCommand);
        }
        bb.putInt(triggerOver, 8);
        bb.putInt(0x01, 8);
        bb.putInt(overDelayTime, 16);
        bb.putInt(0x02, 8);
        bb.putInt(levelUploadSwitch, 8);
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        if (cData == null || cData.length == 0) {
            return;
        }
        if (cData.length == 1) {
            setRtCode(cData[0]);
            if (cData[0] >= 0 && cData[0] < ERROR_MSG.length) setRtMsg(ERROR_MSG[cData[0]]);
            return;
        }
        try {
            BitBuffer bb = BitBuffer.wrap(cData);
            gpiPort = bb.getIntUnsigned(8);
            triggerStart = bb.getIntUnsigned(8);
            setTriggerCommand(bb.get(new byte[bb.getIntUnsigned(16)]));
            triggerOver = bb.getIntUnsigned(8);
            // Position counts bits, so dividing by 8 compares the bytes consumed with the payload
            // length. An unknown ID consumes only its own byte.
            while (bb.position() / 8 < cData.length) {
                switch (bb.getIntUnsigned(8)) {
                    case 0x01: overDelayTime = bb.getIntUnsigned(16); break;
                    case 0x02: levelUploadSwitch = bb.getIntUnsigned(8); break;
                    default: break;
                }
            }
        } catch (Exception ex) {
        }
        // Reached even when parsing throws midway, so fields read before the error are kept and
        // the result is still success.
        setRtCode((byte) 0);
    }
}
