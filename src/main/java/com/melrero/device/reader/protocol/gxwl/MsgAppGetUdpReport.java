/*
 * Holds a UDP reporting configuration made of an on/off flag, an IPv4 address, a port and a cycle.
 * The byte[] constructor and ackUnpack decode a 9-byte layout: an 8-bit flag, four 8-bit address
 * octets, a 16-bit port and a 16-bit cycle. ackPack encodes the same layout into cData but leaves
 * out any port or cycle that is still unset.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/** 
 * 应用服务器获取UDP上报配置 
 */
public class MsgAppGetUdpReport extends Message {
	private int onOff;
	private String reportIp;//UDP上报服务器IP 
	/**
	 * Integer.MAX_VALUE marks the value as unset, and ackPack then omits it from the payload;
	 * cycle uses the same rule.
	 */
	private int reportPort = Integer.MAX_VALUE;//UDP上报服务器端口
	private int cycle = Integer.MAX_VALUE;//上报周期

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

	public MsgAppGetUdpReport() {
		try {
			msgType = new MsgType();
			msgType.mt_8_11 = "0001"; 
			msgType.msgId = 0x28; 
			dataLen=0;
		} catch (Exception e) {
		}
	}
	
	public MsgAppGetUdpReport(byte[] data){
		this();
		try {
			if (data != null && data.length > 0) {
				BitBuffer pBitBuf = BitBuffer.wrap(data);
				pBitBuf.position(0);
				//开关 
				onOff = pBitBuf.getIntUnsigned(8);
				//UDP上报服务器IP 
				reportIp = pBitBuf.getIntUnsigned(8)+"."+pBitBuf.getIntUnsigned(8)+"."+pBitBuf.getIntUnsigned(8)+"."+pBitBuf.getIntUnsigned(8);
				//UDP上报服务器端口 
				reportPort = pBitBuf.getIntUnsigned(16);
				//上报周期
				cycle = pBitBuf.getIntUnsigned(16);		
			}
		} catch (Exception e) {}
	}
	
	public void pack() {}

	public void ackPack() {
		try {
			BitBuffer pBitBuf = BitBuffer.allocateDynamic();
			//应用服务器获取UDP上报配置--开关
			pBitBuf.putLong(onOff, 8);
			//应用服务器获取UDP上报配置--UDP上报服务器IP
			if (reportIp != null) {
				String[] iPs = reportIp.split("\\.");
				for (String i : iPs) {
					pBitBuf.putInt(Integer.parseInt(i), 8);
				}
			}
			//应用服务器获取UDP上报配置--UDP上报服务器端口
			if(Integer.MAX_VALUE!=reportPort){
				pBitBuf.putInt(reportPort, 16);
			}
			//应用服务器获取UDP上报配置--上报周期
			if(Integer.MAX_VALUE!=cycle){
				pBitBuf.putInt(cycle, 16);
			}		
			cData = pBitBuf.asByteArray();
			dataLen = cData.length;
		} catch (Exception e) {}
	}
	
	/**
	 * This method has no try block, unlike the byte[] constructor, so a runtime exception from a
	 * read reaches the caller and the return code stays unset.
	 */
	public void ackUnpack() {
		if (cData != null && cData.length > 0) {
			BitBuffer pBitBuf = BitBuffer.wrap(cData);
			pBitBuf.position(0);
			//开关
			onOff = pBitBuf.getIntUnsigned(8);
			//UDP上报服务器IP 
			reportIp = pBitBuf.getIntUnsigned(8)+"."+pBitBuf.getIntUnsigned(8)+"."+pBitBuf.getIntUnsigned(8)+"."+pBitBuf.getIntUnsigned(8);	
			//UDP上报服务器端口
			reportPort = pBitBuf.getIntUnsigned(16);
			//上报周期
			cycle = pBitBuf.getIntUnsigned(16);		
			setRtCode((byte) 0);
		}
	}
	
}
