/*
 * Gets the channel guard configuration with message id 70. The body is a fixed sequence: switch (8
 * bits), save interval (16), timeout (16), a 16-bit length plus that many ASCII bytes of link
 * address, inbound and outbound GPI port indexes (8 each), the relay-to-event timeout (16), then a
 * 16-bit length plus the ASCII channel number. The data constructor and ackUnpack parse this
 * sequence and ackPack writes it, so all three must keep the same field order. pack sends an empty
 * body.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.nio.charset.Charset;

/**
 * 获取通道防护配置
 */
public class MsgAppGetDWChannelGuard extends Message {

    public MsgAppGetDWChannelGuard() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 70; // 0x0046
            this.dataLen = 0;
        } catch (Exception ex) {

        }
    }

    /**
     * 开关
     */
    private int onOff;

    public int getOnOff() {
        return onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    /**
     * 保存间隔
     */
    private int cycle;

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

	/**
	 * 超时时长
	 */
	private int timeout;

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

    /**
     * 链接地址
     */
    private String lsUrl = "";

    public String getLsUrl() {
        return lsUrl;
    }

    /**
     * A null value makes ackPack throw inside its try, so cData and dataLen keep their earlier
     * values.
     */
    public void setLsUrl(String lsUrl) {
        this.lsUrl = lsUrl;
    }

    /**
     * 内卡进GPI端口索引
     */
    private int inGpiIndex;

    public int getInGpiIndex() {
        return inGpiIndex;
    }

    public void setInGpiIndex(int inGpiIndex) {
        this.inGpiIndex = inGpiIndex;
    }

    /**
     * 内卡出GPI端口索引
     */
    private int outGpiIndex;

    public int getOutGpiIndex() {
        return outGpiIndex;
    }

    public void setOutGpiIndex(int outGpiIndex) {
        this.outGpiIndex = outGpiIndex;
    }

    /**
     * inOutTimeout（继电器开门与内卡进出门事件的超时时间间隔）
     */
    private int inOutTimeout;

    public int getInOutTimeout() {
        return inOutTimeout;
    }

    public void setInOutTimeout(int inOutTimeout) {
        this.inOutTimeout = inOutTimeout;
    }

    /**
     * 通道编号
     */
    private String channelNo = "";

    public String getChannelNo() {
        return channelNo;
    }

    /**
     * As with lsUrl, a null value here makes ackPack fail silently and leaves the previous body in
     * place.
     */
    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public MsgAppGetDWChannelGuard(byte[] data) {
        this();

        // Any exception while parsing is swallowed, so fields read before it keep their parsed
        // values and later ones keep their defaults.
        try {
            if (null == data || data.length <= 0)
                return;

            BitBuffer byteb = BitBuffer.wrap(data);
            byteb.position(0);
            this.onOff = byteb.getIntUnsigned(8);
            this.cycle = byteb.getIntUnsigned(16);
			this.timeout = byteb.getIntUnsigned(16);
            // lsUrl
            int urlLen = byteb.getIntUnsigned(16);
            // The length prefix is an unsigned 16-bit byte count, so up to 65535 bytes, and a zero
            // length yields an empty string.
            byte[] bUrl = new byte[urlLen];
            byteb.get(bUrl);
            // Bytes above 0x7F are not valid US-ASCII and decode to replacement characters.
            this.lsUrl = new String(bUrl, Charset.forName("US-ASCII"));

            // Fields after the address sit at an offset that depends on urlLen. For example, with
            // a 3-byte address the inbound index is byte 10: 1 + 2 + 2 + 2 + 3.
            this.inGpiIndex = byteb.getIntUnsigned(8);            // 内卡进GPI端口索引
            this.outGpiIndex = byteb.getIntUnsigned(8);            // 内卡出GPI端口索引
            this.inOutTimeout = byteb.getIntUnsigned(16);        // inOutTimeout
            // channelNo
            int channelNoLen = byteb.getIntUnsigned(16);
            byte[] bChannelNo = new byte[channelNoLen];
            byteb.get(bChannelNo);
            this.channelNo = new String(bChannelNo, Charset.forName("US-ASCII"));
        } catch (Exception ex) {

        }
    }

    /**
     * 1 封包数据
     */
    @Override
    public void pack() {

    }

    /**
     * 2 封包返回数据
     */
    @Override
    public void ackPack() {
        try {
            BitBuffer byteb = BitBuffer.allocateDynamic();
            byteb.putLong(this.onOff, 8);            // 开关
            byteb.putLong(this.cycle, 16);            // 保存间隔
			byteb.putLong(this.timeout, 16);          // 超时时长
			// The length prefix uses the character count. This matches the byte count, because
			// US-ASCII encoding writes one byte per character and replaces unmappable ones with
			// '?'.
			byteb.putLong(this.lsUrl.length(), 16);            // lsUrl Length
            byteb.put(this.lsUrl.getBytes("US-ASCII")); // lsUrl
            byteb.putLong(this.inGpiIndex, 8);            // 内卡进GPI端口索引
            byteb.putLong(this.outGpiIndex, 8);            // 内卡出GPI端口索引
            byteb.putLong(this.inOutTimeout, 16);        // inOutTimeout
            byteb.putLong(this.channelNo.length(), 16);            // channelNo Length
            byteb.put(this.channelNo.getBytes("US-ASCII")); // channelNo
            // Example: address "abc" and channel "7" give 1+2+2+2+3+1+1+2+2+1 = 17 bytes.
            cData = byteb.asByteArray();
            dataLen = cData.length;
        } catch (Exception ex) {

        }
    }

    /**
     * 4 拆包数据
     */
    @Override
    public void ackUnpack() {
        // 0x0001
        if (null != cData && cData.length > 0) {
            // Parses the same sequence as the data constructor, but without a try, so any read
            // error reaches the caller.
            BitBuffer byteb = BitBuffer.wrap(cData);
            byteb.position(0);
            this.onOff = byteb.getIntUnsigned(8);            // 开关
            this.cycle = byteb.getIntUnsigned(16);            // 保存间隔
			this.timeout = byteb.getIntUnsigned(16);          // 超时时长
            // lsUrl
            int urlLen = byteb.getIntUnsigned(16);
            byte[] bUrl = new byte[urlLen];
            byteb.get(bUrl);
            this.lsUrl = new String(bUrl, Charset.forName("US-ASCII"));
            this.inGpiIndex = byteb.getIntUnsigned(8);            // 内卡进GPI端口索引
            this.outGpiIndex = byteb.getIntUnsigned(8);            // 内卡出GPI端口索引
            this.inOutTimeout = byteb.getIntUnsigned(16);        // inOutTimeout
            // channelNo
            int channelNoLen = byteb.getIntUnsigned(16);
            byte[] bChannelNo = new byte[channelNoLen];
            byteb.get(bChannelNo);
            this.channelNo = new String(bChannelNo, Charset.forName("US-ASCII"));
            // Success is recorded only after every field has been read, including the channel
            // number.
            this.setRtCode((byte) 0x00);
        }
    }

}
