/*
 * Builds and parses the body of a debug settings message: one 8-bit switch, five 16-bit values and
 * one length-prefixed ASCII address. pack() writes the fields into cData and sets dataLen, and the
 * byte-array constructor reads the same layout back. ackUnpack() turns a one-byte reply in cData
 * into a return code and message.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * 调试资源
 */
public class MsgAppSetJszy extends Message {

    /**
     * Fixes the message type to msgId 0x55 with an empty body; the byte-array constructor runs
     * this first.
     */
    public MsgAppSetJszy() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 0x55;
            this.dataLen = 0;
        } catch (Exception ex) {

        }
    }

    /**
     * 调试开关
     */
    private int onOff;

    public int getOnOff() {
        return this.onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    /**
     * 调试开启时间
     */
    private int startTime;

    public int getStartTime() {
        return this.startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    /**
     * 调试关闭时间
     */
    private int overTime;

    public int getOverTime() {
        return this.overTime;
    }

    public void setOverTime(int overTime) {
        this.overTime = overTime;
    }

    /**
     * 调试堆叠的时间
     */
    private int stackTime;

    public int getStackTime() {
        return this.stackTime;
    }

    public void setStackTime(int stackTime) {
        this.stackTime = stackTime;
    }

    /**
     * 调试模式最小检出次数
     */
    private int minReadCount;

    public int getMinReadCount() {
        return this.minReadCount;
    }

    public void setMinReadCount(int minReadCount) {
        this.minReadCount = minReadCount;
    }

    /**
     * 调试http超时时间
     */
    private int httpRequestTimeout;

    public int getHttpRequestTimeout() {
        return this.httpRequestTimeout;
    }

    public void setHttpRequestTimeout(int httpRequestTimeout) {
        this.httpRequestTimeout = httpRequestTimeout;
    }

    /**
     * 调试地址
     */
    private String lsUrl = "";

    public String getLsUrl() {
        return this.lsUrl;
    }

    public void setLsUrl(String lsUrl) {
        this.lsUrl = lsUrl;
    }

    /**
     * Decodes the layout that pack() writes. The fixed values end at byte 11, where the 16-bit
     * address length begins. Null or empty data leaves every field at its default, and data that
     * ends early keeps the fields read before the exception.
     */
    public MsgAppSetJszy(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buff = BitBuffer.wrap(data);
                buff.position(0);
                this.onOff = buff.getIntUnsigned(8);
                this.startTime = buff.getIntUnsigned(16);
                this.overTime = buff.getIntUnsigned(16);
                this.stackTime = buff.getIntUnsigned(16);
                this.minReadCount = buff.getIntUnsigned(16);
                this.httpRequestTimeout = buff.getIntUnsigned(16);
                // count is the address length in bytes. For example, 0x0008 followed by 8 ASCII
                // bytes gives a whole body of 11 + 2 + 8 = 21 bytes.
                int count = buff.getIntUnsigned(16);
                byte[] bUrl = new byte[count];
                buff.get(bUrl);
                this.lsUrl = new String(bUrl, Charset.forName("US-ASCII"));
            }
        } catch (Exception ex) {

        }

    }

    @Override
    public void pack() {
        try {
            BitBuffer buff = BitBuffer.allocateDynamic();
            buff.putLong(this.onOff, 8);
            buff.putLong(this.startTime, 16);
            buff.putLong(this.overTime, 16);
            buff.putLong(this.stackTime, 16);
            buff.putLong(this.minReadCount, 16);
            buff.putLong(this.httpRequestTimeout, 16);
            // The length written is the char count, which equals the byte count for ASCII text.
            // The default empty address gives a 13-byte body. If lsUrl is set to null, length()
            // throws, the catch skips the rest of the method, and cData is left unchanged.
            buff.putLong(this.lsUrl.length(), 16);
            buff.put(this.lsUrl.getBytes("US-ASCII"));
            this.cData = buff.asByteArray();
            this.dataLen = this.cData.length;
        } catch (Exception ex) {

        }
    }

    /**
     * Reads only a one-byte reply, whose value becomes the return code. Codes 0x00 and 0x01 also
     * set a text message; other codes leave it unchanged.
     */
    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
            {
                put((byte) 0x00, "Success.");
                put((byte) 0x01, "other error .");
            }
        };
        if (this.cData != null && this.cData.length == 1) {
            this.setRtCode(this.cData[0]);
            if (dicErrorMsg.containsKey(this.cData[0])) {
                this.setRtMsg(dicErrorMsg.get(this.cData[0]));
            }
        }
    }
}
