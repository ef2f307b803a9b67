/*
 * Holds a set of reader settings and converts them to and from a bit-packed payload through
 * BitBuffer: a one-byte switch, five 16-bit values, then a 16-bit length and that many ASCII bytes
 * of URL, so 13 bytes come before the URL text. The no-arg constructor stamps the message type and
 * leaves the payload empty. The byte[] constructor and ackUnpack decode the same layout. ackPack
 * writes the fields into cData and dataLen in that same order.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.nio.charset.Charset;

public class MsgAppGetJszy extends Message {
	private int onOff;
	private int startTime;    //启动时间（2B）
	private int overTime;     //清除过期标签时间（2B）
	private int stackTime;    //堆叠时间（2B）
	private int minReadCount; //最小读取次数（2B）
	private int httpRequestTimeout; //http请求超时时间 2B
	private String lsUrl="";  //建清地址		
	
	/**
	 * @return the onOff
	 */
	public int getOnOff() {
		return onOff;
	}
	/**
	 * @param onOff the onOff to set
	 */
	public void setOnOff(int onOff) {
		this.onOff = onOff;
	}
	/**
	 * @return the startTime
	 */
	public int getStartTime() {
		return startTime;
	}
	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}
	/**
	 * @return the overTime
	 */
	public int getOverTime() {
		return overTime;
	}
	/**
	 * @param overTime the overTime to set
	 */
	public void setOverTime(int overTime) {
		this.overTime = overTime;
	}
	/**
	 * @return the stackTime
	 */
	public int getStackTime() {
		return stackTime;
	}
	/**
	 * @param stackTime the stackTime to set
	 */
	public void setStackTime(int stackTime) {
		this.stackTime = stackTime;
	}
	/**
	 * @return the minReadCount
	 */
	public int getMinReadCount() {
		return minReadCount;
	}
	/**
	 * @param minReadCount the minReadCount to set
	 */
	public void setMinReadCount(int minReadCount) {
		this.minReadCount = minReadCount;
	}
	/**
	 * @return the httpRequestTimeout
	 */
	public int getHttpRequestTimeout() {
		return httpRequestTimeout;
	}
	/**
	 * @param httpRequestTimeout the httpRequestTimeout to set
	 */
	public void setHttpRequestTimeout(int httpRequestTimeout) {
		this.httpRequestTimeout = httpRequestTimeout;
	}
	/**
	 * @return the lsUrl
	 */
	public String getLsUrl() {
		return lsUrl;
	}
	/**
	 * @param lsUrl the lsUrl to set
	 */
	public void setLsUrl(String lsUrl) {
		this.lsUrl = lsUrl;
	}
	
	/**
	 * Sets group "0001" and id 0x56 with dataLen 0, so a fresh instance stands for a request with
	 * no body.
	 */
	public MsgAppGetJszy(){
		try{
			this.msgType = new MsgType();
			this.msgType.mt_8_11 = "0001";
			this.msgType.msgId = 0x56;
			this.dataLen = 0;
			
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Calls this() first so the message type is set even when cData is null, empty or too short. A
	 * failure part way through is caught, keeping the fields already read and the rest at their
	 * defaults.
	 */
	public MsgAppGetJszy(byte[] cData){
		this();
		try{
			if(cData != null && cData.length >0)
			{
				BitBuffer buffer = BitBuffer.wrap(cData);
				buffer.position(0);
				this.onOff = buffer.getIntUnsigned(8);
				this.startTime = buffer.getIntUnsigned(16);
				this.overTime = buffer.getIntUnsigned(16);
				this.stackTime  = buffer.getIntUnsigned(16);
				this.minReadCount   = buffer.getIntUnsigned(16);
				this.httpRequestTimeout = buffer.getIntUnsigned(16);
				// The 16-bit prefix bounds the URL at 0 to 65535 bytes, and 0 yields an empty
				// string.
				int urlLen = buffer.getIntUnsigned(16);
				byte[] bUrl = new byte[urlLen];
				buffer.get(bUrl);
				this.lsUrl = new String(bUrl,Charset.forName("US-ASCII"));
			}
		}catch(Exception e){
			
		}
	}
	/**
	 * Left empty, so the request keeps the zero-length body set by the constructor.
	 */
	@Override
	public void pack() {
		
	}
	/**
	 * Field order and widths must match the decoders, or the other side reads shifted values.
	 */
	@Override
	public void ackPack() {
		try
		{
			BitBuffer buffer = BitBuffer.allocateDynamic();
			buffer.putLong(this.onOff, 8);
			buffer.putLong(this.startTime, 16);
			buffer.putLong(this.overTime, 16);
			buffer.putLong(this.stackTime, 16);
			buffer.putLong(this.minReadCount, 16);
			buffer.putLong(this.httpRequestTimeout, 16);
			// The prefix counts the characters of lsUrl, written just before its ASCII bytes.
			buffer.putLong(this.lsUrl.length(), 16);
			buffer.put(this.lsUrl.getBytes("US-ASCII"));
			this.cData = buffer.asByteArray();
			// dataLen is taken from the finished array so the header length always matches the
			// payload.
			this.dataLen = this.cData.length;
		}catch(Exception e)
		{
			
		}
	}
	/**
	 * Null or empty cData leaves every field and the return code untouched; otherwise the return
	 * code is set to 0 only after the whole layout is read.
	 */
	@Override
	public void ackUnpack() {
		if(this.cData != null && this.cData.length >0)
		{
			BitBuffer buffer = BitBuffer.wrap(this.cData);
			buffer.position(0);
			this.onOff = buffer.getIntUnsigned(8);
			this.startTime = buffer.getIntUnsigned(16);
			this.overTime = buffer.getIntUnsigned(16);
			this.stackTime  = buffer.getIntUnsigned(16);
			this.minReadCount   = buffer.getIntUnsigned(16);
			this.httpRequestTimeout = buffer.getIntUnsigned(16);
			int urlLen = buffer.getIntUnsigned(16);
			byte[] bUrl = new byte[urlLen];
			buffer.get(bUrl);
			this.lsUrl = new String(bUrl,Charset.forName("US-ASCII"));
			this.setRtCode((byte)0);
		}
	}

}
