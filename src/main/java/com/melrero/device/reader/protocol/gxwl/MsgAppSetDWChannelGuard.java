/*
 * Encodes and decodes the payload of message id 0x45, which carries the lane guard settings
 * described in the field comments. The layout has a fixed order: onOff (8 bits), then cycle and
 * timeout (16 bits each), then a 16-bit length followed by the ASCII lsUrl. After that come
 * inGpiIndex and outGpiIndex (8 bits each), inOutTimeout (16 bits), and a 16-bit length followed
 * by the ASCII channelNo. pack and the byte[] constructor walk this layout in the same order, so a
 * field added to one must go at the same place in the other.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * UHF读写设备，双向车道防护模式开启或修改
 * */
public class MsgAppSetDWChannelGuard extends Message {
	private int onOff;//主循环开关。设备：1-开启；0-关闭。
	private int cycle;//主循环看护检测间隔时长，单位：毫秒。
	private int timeout;//主循环看护故障报警超时时长，通信故障或出口、入口同时电眼告警的时长如果超过此超时时间则报故障。
	private String lsUrl;//主循环看护信息上传URL。
	private int inGpiIndex;//入口GPI通道
	private int outGpiIndex;//出口GPI通道
	private int inOutTimeout;//入口到出口时间长，超过时长则清除状态标志、记录出口告警日志。
	private String channelNo;//车道编码，用于日志上传等。
	
	/**
	 * Get 主循环开关。设备：1-开启；0-关闭。
	 * @return onOff
	 */
	public int getOnOff() {
		return onOff;
	}

	/**
	 * Set 主循环开关。设备：1-开启；0-关闭。
	 * @param onOff
	 */
	public void setOnOff(int onOff) {
		this.onOff = onOff;
	}

	/**
	 * Get 主循环看护检测间隔时长，单位：毫秒。
	 * @return cycle
	 */
	public int getCycle() {
		return cycle;
	}

	/**
	 * Set 主循环看护检测间隔时长，单位：毫秒。
	 * @param cycle
	 */
	public void setCycle(int cycle) {
		this.cycle = cycle;
	}

	/**
	 * Get 主循环看护故障报警超时时长，通信故障或出口、入口同时电眼告警的时长如果超过此超时时间则报故障。
	 * @return timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Set 主循环看护故障报警超时时长，通信故障或出口、入口同时电眼告警的时长如果超过此超时时间则报故障。
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Get 主循环看护信息上传URL。
	 * @return lsUrl
	 */
	public String getLsUrl() {
		return lsUrl;
	}

	/**
	 * Set 主循环看护信息上传URL。
	 * @param lsUrl
	 */
	public void setLsUrl(String lsUrl) {
		this.lsUrl = lsUrl;
	}

	/**
	 * Get 入口GPI通道
	 * @return inGpiIndex
	 */
	public int getInGpiIndex() {
		return inGpiIndex;
	}

	/**
	 * Set 入口GPI通道
	 * @param inGpiIndex
	 */
	public void setInGpiIndex(int inGpiIndex) {
		this.inGpiIndex = inGpiIndex;
	}

	/**
	 * Get 出口GPI通道
	 * @return outGpiIndex
	 */
	public int getOutGpiIndex() {
		return outGpiIndex;
	}

	/**
	 * Set 出口GPI通道
	 * @param outGpiIndex
	 */
	public void setOutGpiIndex(int outGpiIndex) {
		this.outGpiIndex = outGpiIndex;
	}

	/**
	 * Get 入口到出口时间长，超过时长则清除状态标志、记录出口告警日志。
	 * @return inOutTimeout
	 */
	public int getInOutTimeout() {
		return inOutTimeout;
	}

	/**
	 * Set 入口到出口时间长，超过时长则清除状态标志、记录出口告警日志。
	 * @param inOutTimeout
	 */
	public void setInOutTimeout(int inOutTimeout) {
		this.inOutTimeout = inOutTimeout;
	}

	/**
	 * Get 车道编码，用于日志上传等。
	 * @return channelNo
	 */
	public String getChannelNo() {
		return channelNo;
	}

	/**
	 * Set 车道编码，用于日志上传等。
	 * @param channelNo
	 */
	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	/**
	 * Sets the message type and id; dataLen stays 0 until pack fills cData.
	 */
	public MsgAppSetDWChannelGuard(){
		try {
			msgType = new MsgType();
			msgType.mt_8_11 = "0001";
			msgType.msgId = 0x45;
			dataLen = 0;
		} catch (Exception e) {
		}
	}
	
	/**
	 * UHF双向车道防护模式开启或修改
	 * @param data
	 */
	public MsgAppSetDWChannelGuard(byte[] data){
		
		// Runs the no-argument constructor first so a parsed message carries the same type and id
		// as one built for sending.
		this();
		
		// Exceptions are caught and dropped, so on a short buffer the fields read before the
		// failure keep their values and the rest stay 0 or null.
		try {
			if(data != null && data.length > 0){
				BitBuffer bb = BitBuffer.wrap(data);
				bb.position(0);
				
				onOff = bb.getIntUnsigned(8);
				cycle = bb.getIntUnsigned(16);
				timeout = bb.getIntUnsigned(16);
				// Each string is length-prefixed, and this length sizes the array so that bb.get
				// reads exactly that many bytes; for example, 00 05 followed by five ASCII bytes
				// gives a five-character URL.
				int urlLen = bb.getIntUnsigned(16);
				byte[] bUrl = new byte[urlLen];
				bb.get(bUrl);
				lsUrl = new String(bUrl, Charset.forName("US-ASCII"));
				
				inGpiIndex = bb.getIntUnsigned(8);
				outGpiIndex = bb.getIntUnsigned(8);
				inOutTimeout = bb.getIntUnsigned(16);
				int channelNoLen = bb.getIntUnsigned(16);
				byte[] bChannelNo = new byte[channelNoLen];
				bb.get(bChannelNo);
				channelNo = new String(bChannelNo, Charset.forName("US-ASCII"));

			}
		} catch (Exception e) {
		}
	}

	@Override
	public void pack() {
		// lsUrl and channelNo must both be set before pack; an exception raised inside is caught,
		// leaving cData and dataLen as they were.
		try {
			BitBuffer bb = BitBuffer.allocateDynamic();
			
			bb.putLong(onOff, 8);
			bb.putLong(cycle, 16);
			bb.putLong(timeout, 16);
			
			// The prefix is the string's character count, which matches the number of bytes
			// written below for ASCII text.
			bb.putLong(lsUrl.length(), 16);
			bb.put(lsUrl.getBytes("US-ASCII"));
			
			bb.putLong(inGpiIndex, 8);
			bb.putLong(outGpiIndex, 8);
			bb.putLong(inOutTimeout, 16);

			bb.putLong(channelNo.length(), 16);
			bb.put(channelNo.getBytes("US-ASCII"));

			cData = bb.asByteArray();
			dataLen = cData.length;
		} catch (Exception e) {
		}
	}

	@Override
	public void ackUnpack() {
		// Only a reply of exactly one byte is read; a code other than 0 or 1 still sets rtCode but
		// leaves rtMsg unchanged.
		Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
		{
		     put((byte) 0x00, "Success.");
		     put((byte) 0x01, "other error .");
		}};
		if (cData != null && cData.length == 1 ) {
			setRtCode(cData[0]);
			if(dicErrorMsg.containsKey(cData[0])) {
				setRtMsg(dicErrorMsg.get(cData[0]));
			}
		}
	}
}
