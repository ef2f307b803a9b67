/*
 * Builds and parses the body of an HTTP report settings message: five fixed numeric settings, then
 * a list of tagged URLs. The no-argument constructor fixes the message type. pack() serializes the
 * fields into cData and dataLen, and the byte-array constructor decodes the same layout.
 * ackUnpack() reads the one-byte reply code from cData.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * HTTP上报设置
 */
public class MsgAppSetHttpReport extends Message {

    /**
     * 报告上报总开关	Uint8
     */
    private int onOff;

    public int getOnOff() {
        return onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    /**
     * 上报周期	Uint16
     */
    private int cycle;

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    /**
     * 上报格式	Uint8
     */
    private int format;

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * 上报超时时间	Uint16
     */
    private int timeout;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * 是否允许缓存上报失败的数据	Uint8
     */
    private int isCache;

    public int getIsCache() {
        return isCache;
    }

    public void setIsCache(int isCache) {
        this.isCache = isCache;
    }

    /**
     * url列表
     */
    private ArrayList<String> lsUrl;

    public ArrayList<String> getLsUrl() {
        return this.lsUrl;
    }

    public void setLsUrl(ArrayList<String> lsUrl) {
        this.lsUrl = lsUrl;
    }

    public MsgAppSetHttpReport() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 0x29;
            this.dataLen = 0;
        } catch (Exception ex) {

        }
    }

    /**
     * Decodes the layout that pack() writes. The fixed settings take 8+16+8+16+8 bits, so the URL
     * entries start at byte 7. If data ends inside a field, the exception is caught and the fields
     * read so far are kept.
     */
    public MsgAppSetHttpReport(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buff = BitBuffer.wrap(data);
                buff.position(0);
                this.onOff = buff.getIntUnsigned(8);
                this.cycle = buff.getIntUnsigned(16);
                this.format = buff.getIntUnsigned(8);
                this.timeout = buff.getIntUnsigned(16);
                this.isCache = buff.getIntUnsigned(8);
                this.lsUrl = new ArrayList<String>();
                // position() is divided by 8 before it is compared with the byte length, so it
                // counts bits; the loop runs until all bytes are consumed.
                while (buff.position() / 8 < data.length) {
                    int tag = buff.getByteUnsigned(8);
                    // Only tags up to 3 carry a URL; a larger tag is consumed as a single byte and
                    // the loop moves on.
                    if (tag <= 3) {
                        int count = buff.getIntUnsigned(16);
                        byte[] bUrl = new byte[count];
                        buff.get(bUrl);
                        String sUrl = new String(bUrl, Charset.forName("US-ASCII"));
                        this.lsUrl.add(sUrl);
                    }
                }
            }
        } catch (Exception ex) {

        }

    }

    @Override
    public void pack() {
        try {
            BitBuffer buff = BitBuffer.allocateDynamic();
            buff.putLong(this.onOff, 8);
            buff.putLong(this.cycle, 16);
            buff.putLong(this.format, 8);
            buff.putLong(this.timeout, 16);
            buff.putLong(this.isCache, 8);
            // Each URL is written as a one-byte tag numbered from 1, a 16-bit length and its ASCII
            // bytes. For example, two 8-character URLs give a body of 7 + 11 + 11 = 29 bytes.
            int i = 0;
            if (this.lsUrl != null && this.lsUrl.size() > 0) {
                for (i = 1; i <= this.lsUrl.size(); i++) {
                    buff.putLong(i & 0xff, 8);
                    buff.putLong(this.lsUrl.get(i - 1).length(), 16);
                    buff.put(this.lsUrl.get(i - 1).getBytes("US-ASCII"));
                }
            }
            this.cData = buff.asByteArray();
            this.dataLen = this.cData.length;
        } catch (Exception ex) {

        }
    }

    /**
     * Only a reply of exactly one byte is read, and its value becomes the return code. Codes 0x00
     * and 0x01 also set a text message; other codes leave the message unchanged.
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
