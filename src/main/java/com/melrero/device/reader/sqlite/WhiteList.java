/*
 * Holds one whitelist entry's id, epc, tid and user data with getters and setters; it does not
 * extend SugarRecord, so it has no save or delete of its own.
 */
package com.melrero.device.reader.sqlite;

public class WhiteList {
	
	public WhiteList(Long id, String epc, String tid, String userdata) {
		this.ID = id;
		this.Epc = epc;
		this.Tid = tid;
		this.Userdata = userdata;
	}
	
	public WhiteList() {
	}
	
	private Long ID;
	private String Epc;
	private String Tid;
	private String Userdata;
	
	public Long getID() {
		return ID;
	}
	public void setID(Long iD) {
		ID = iD;
	}
	public String getEpc() {
		return Epc;
	}
	public void setEpc(String epc) {
		Epc = epc;
	}
	public String getTid() {
		return Tid;
	}
	public void setTid(String tid) {
		Tid = tid;
	}
	public String getUserdata() {
		return Userdata;
	}
	public void setUserdata(String userdata) {
		Userdata = userdata;
	}
}
