/*
 * Carries one channel report as plain mutable fields: a serial number, a Thermometer reading, a
 * list of tag records, an in/out marker string, a report Date and two long times. There are no
 * checks and no copies, and no defaults beyond Java's.
 */
package com.melrero.device.reader.business.channelguard;

import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;

import java.util.ArrayList;
import java.util.Date;

public class CLRCcbeportData {
	private String serialNo;
	private Thermometer t;
	private ArrayList<LogBaseEpcInfo> tags;

	private String inOrOut;
	private Date reportTime;
	private long firstTime;
	private long lastTime;
	/**serialNo*/
	public String getSerialNo() {
		return serialNo;
	}
	/**serialNo*/
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
	/**T*/
	public Thermometer getT() {
		return t;
	}
	/**T*/
	public void setT(Thermometer t) {
		this.t = t;
	}
	/**tags*/
	public ArrayList<LogBaseEpcInfo> getTags() {
		return tags;
	}
	/**tags*/
	public void setTags(ArrayList<LogBaseEpcInfo> tags) {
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
