/*
 * Bean for one channel pass report. It holds the device serial number, a Thermometer value, the
 * tag list, the in/out marker, the report time and two long times. It stores exactly what the
 * caller sets and adds no checks, so anything left unset stays null or 0 when it is serialized.
 */
package com.melrero.device.reader.business.channelguard;

import java.util.ArrayList;
import java.util.Date;

/**
 * 通道进出上报数据，由 Jackson 序列化后 POST 给上报地址
 */
public class CLReportData {
	private String serialNo;
	private Thermometer t;
	private ArrayList<String> tags;
	/**
	 * A free string; this class fixes no allowed values for it.
	 */
	private String inOrOut;
	private Date reportTime;
	private long firstTime;
	private long lastTime;

	public String getSerialNo() {
		return serialNo;
	}
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
	public Thermometer getT() {
		return t;
	}
	public void setT(Thermometer t) {
		this.t = t;
	}
	public ArrayList<String> getTags() {
		return tags;
	}
	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}
	public String getInOrOut() {
		return inOrOut;
	}
	public void setInOrOut(String inOrOut) {
		this.inOrOut = inOrOut;
	}
	public Date getReportTime() {
		return reportTime;
	}
	public void setReportTime(Date reportTime) {
		this.reportTime = reportTime;
	}
	public long getFirstTime() {
		return firstTime;
	}
	public void setFirstTime(long firstTime) {
		this.firstTime = firstTime;
	}
	public long getLastTime() {
		return lastTime;
	}
	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}
}
