/*
 * Defines a Sugar ORM record for one cached tag read: its tid, first and last read times, a total
 * count, a separate count for each of antennas 1 to 32, an antenna number, and rssi, user data and
 * reserved text. It holds no logic, and Sugar persists each public field under the column name
 * given in its annotation.
 */
package com.melrero.device.reader.sqlite;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Table;

import java.io.Serializable;

@Table
public class CacheTag6b extends SugarRecord implements Serializable {
	
	/**
	 * The column is declared unique, so the database rejects a second row with the same ID value.
	 */
	@Column(name = "ID", unique = true)
	public Long ID;
	
	@Column(name = "tid")
	public String Tid;
	
	@Column(name = "firstReadTime")
	public Long FirstReadTime;
	
	@Column(name = "lastReadTime")
	public Long LastReadTime;
	
	@Column(name = "totalCount")
	public Long TotalCount;
	
	/**
	 * Ant1Count through Ant32Count each hold the count for one antenna index, and nothing here
	 * keeps their sum equal to TotalCount.
	 */
	@Column(name = "ant1Count")
	public Long Ant1Count;

	@Column(name = "ant2Count")
	public Long Ant2Count;

	@Column(name = "ant3Count")
	public Long Ant3Count;

	@Column(name = "ant4Count")
	public Long Ant4Count;
	
	@Column(name = "ant5Count")
	public Long Ant5Count;

	@Column(name = "ant6Count")
	public Long Ant6Count;

	@Column(name = "ant7Count")
	public Long Ant7Count;

	@Column(name = "ant8Count")
	public Long Ant8Count;
	
	@Column(name = "ant9Count")
	public Long Ant9Count;

	@Column(name = "ant10Count")
	public Long Ant10Count;

	@Column(name = "ant11Count")
	public Long Ant11Count;

	@Column(name = "ant12Count")
	public Long Ant12Count;
	
	@Column(name = "ant13Count")
	public Long Ant13Count;

	@Column(name = "ant14Count")
	public Long Ant14Count;

	@Column(name = "ant15Count")
	public Long Ant15Count;

	@Column(name = "ant16Count")
	public Long Ant16Count;
	
	@Column(name = "ant17Count")
	public Long Ant17Count;

	@Column(name = "ant18Count")
	public Long Ant18Count;

	@Column(name = "ant19Count")
	public Long Ant19Count;

	@Column(name = "ant20Count")
	public Long Ant20Count;
	
	@Column(name = "ant21Count")
	public Long Ant21Count;

	@Column(name = "ant22Count")
	public Long Ant22Count;

	@Column(name = "ant23Count")
	public Long Ant23Count;

	@Column(name = "ant24Count")
	public Long Ant24Count;
	
	@Column(name = "ant25Count")
	public Long Ant25Count;

	@Column(name = "ant26Count")
	public Long Ant26Count;

	@Column(name = "ant27Count")
	public Long Ant27Count;

	@Column(name = "ant28Count")
	public Long Ant28Count;
	
	@Column(name = "ant29Count")
	public Long Ant29Count;

	@Column(name = "ant30Count")
	public Long Ant30Count;

	@Column(name = "ant31Count")
	public Long Ant31Count;

	@Column(name = "ant32Count")
	public Long Ant32Count;
	
	@Column(name = "antNo")
	public Long AntNo;
		
	/**
	 * This is stored as text rather than as a number, so callers format and parse it themselves.
	 */
	@Column(name = "rssi")
	public String Rssi;
	
	@Column(name = "userdata")
	public String Userdata;
	
	@Column(name = "reserved")
	public String Reserved;
}
