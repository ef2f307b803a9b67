/*
 * Maps a tag-read record to a Sugar ORM table and also uses that table as a bounded
 * first-in-first-out queue of text messages. addLast writes each message into the Reserved column
 * of a new row and evicts the lowest-ID row once the static counter fifoSize reaches MAX_FIFO. The
 * peek methods read rows in ID order, and every delete method lowers the same counter. Each static
 * method catches its own exceptions and reports failure as -1, null or false.
 */
package com.melrero.device.reader.sqlite;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Table;

import java.io.Serializable;
import java.util.List;

@Table
public class CacheTag6c extends SugarRecord implements Serializable {
	
	@Column(name = "ID", unique = true)
	public Long ID;
	
	@Column(name = "epc")
	public String Epc;
	
	@Column(name = "tid")
	public String Tid;
	
	@Column(name = "firstReadTime")
	public Long FirstReadTime;
	
	@Column(name = "lastReadTime")
	public Long LastReadTime;
	
	@Column(name = "totalCount")
	public Long TotalCount;
	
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
		
	@Column(name = "rssi")
	public String Rssi;
	
	@Column(name = "userdata")
	public String Userdata;
	
	@Column(name = "reserved")
	public String Reserved;
	
	/**
	 * The raw SQL below names the table directly, so this must match the table Sugar makes for
	 * this class.
	 */
	private static final String TABLE_NAME = "CACHE_TAG6C";
	/**
	 * This is the row cap for the queue, and addLast compares fifoSize against it before each
	 * insert.
	 */
	private static final int MAX_FIFO = 50000;
	/**
	 * Kept in memory; the first addLast after a class load takes the rows the table already holds.
	 */
	private static int fifoSize = 0;
	/**
	 * This flag makes the count query run only once, on the first addLast after the class loads.
	 */
	private static boolean fifoCounted = false;
	
	/**
	 * Returns the ID that save() assigns, or -1 on failure, and only Reserved is set on the new
	 * row. For example, with 120 rows present at load, the first call sets fifoSize to 120, then
	 * to 121, then inserts.
	 */
	public static long addLast(final String msg) {
		long rtId = -1;
		try {
			if (!fifoCounted) {
				fifoSize = (int) CacheTag6c.count(CacheTag6c.class);
				fifoCounted = true;
			}
			// When full, drop the oldest entry to make room
			if (fifoSize >= MAX_FIFO) {
				boolean rslt = deleteFirst();
				if (rslt == false) return -1;
			}
			else {
				fifoSize++;
			}
			
			CacheTag6c fifoTag6c = new CacheTag6c();
			fifoTag6c.Reserved = msg;
			rtId = fifoTag6c.save();
		}
		catch (Exception ex) {
		}
		return rtId;
	}
	
	/**
	 * It also deletes the table's SQLITE_SEQUENCE entry so AUTOINCREMENT IDs restart, and fifoSize
	 * is zeroed only if both statements succeed.
	 */
	public static boolean clearFIFO() {
		boolean re = false;
		try {
			synchronized(CacheTag6c.class) {
				CacheTag6c.deleteAll(CacheTag6c.class);
				CacheTag6c.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = '" + TABLE_NAME + "'");
				fifoSize = 0;
				re = true;
			}
		}
		catch(Exception ex) {
		}
		return re;
	}
	
	public static CacheTag6c peekFirst() {
		List<CacheTag6c> tagList = null;
		try {
			// LIMIT 0,1 means offset 0 and one row, so ascending ID yields the oldest row; the
			// method returns null when the table is empty or on error.
			tagList = CacheTag6c.findWithQuery(CacheTag6c.class, "select * from " + TABLE_NAME + " ORDER BY ID limit 0,1");
		}
		catch(Exception ex) {
		}
		try {
			if ((tagList != null) && (tagList.size() == 1)) {
				return tagList.get(0);
			}
		}
		catch(Exception ex) {
		}
		return null;
	}
	
	/**
	 * Returns up to count rows, oldest first, so count 10 over 3 rows gives those 3. It returns
	 * null instead of an empty list.
	 */
	public static List<CacheTag6c> peekList(final int count) {
		List<CacheTag6c> tagList = null;
		try {
			tagList = CacheTag6c.findWithQuery(CacheTag6c.class, "select * from " + TABLE_NAME + " ORDER BY ID limit 0," + count);
		}
		catch(Exception ex) {
		}
		try {
			if (tagList != null) {
				if (tagList.size() > 0) {
					return tagList;
				}
			}
		}
		catch(Exception ex) {
		}
		return null;
	}
	
	/**
	 * Ordering by descending ID returns the newest row.
	 */
	public static CacheTag6c peekLast() {
		List<CacheTag6c> tagList = null;
		try {
			tagList = CacheTag6c.findWithQuery(CacheTag6c.class, "select * from " + TABLE_NAME + " ORDER BY ID DESC limit 0,1");		
		}
		catch(Exception ex) {
		}
		try {
			if ((tagList != null) && (tagList.size() == 1)) {
				return tagList.get(0);
			}
		}
		catch(Exception ex) {
		}
		return null;
	}
	
	/**
	 * The subquery removes at most the one lowest-ID row. True means the statement ran without
	 * throwing, even on an empty table, and fifoSize drops on every such run.
	 */
	public static boolean deleteFirst() {
		boolean re = false;
		try {
			CacheTag6c.executeQuery("DELETE FROM " + TABLE_NAME + " WHERE ID IN(SELECT ID FROM " + TABLE_NAME + " ORDER BY ID LIMIT 1)");
			fifoSize--;
			re = true;
		}
		catch(Exception ex) {
		}
		return re;
	}
	
	/**
	 * Works like deleteFirst but orders by descending ID, so it removes the newest row.
	 */
	public static boolean deleteLast() {
		boolean re = false;
		try {
			CacheTag6c.executeQuery("DELETE FROM " + TABLE_NAME + " WHERE ID IN(SELECT ID FROM " + TABLE_NAME + " ORDER BY ID DESC LIMIT 1)");
			fifoSize--;
			re = true;
		}
		catch(Exception ex) {
		}
		return re;
	}
	
	/**
	 * Looks the row up first, so an unknown id returns false and leaves fifoSize unchanged.
	 */
	public static boolean deleteByIdOld(final long id) {
		CacheTag6c tag6c = null;
		try {
			tag6c = CacheTag6c.findById(CacheTag6c.class, id);
		}
		catch(Exception ex) {
		}
		if (tag6c != null) {
			try {
				tag6c.delete();
				fifoSize--;
				return true;
			}
			catch (Exception ex) {
			}
		}
		return false;
	}
	
	/**
	 * A null argument returns false.
	 */
	public static boolean deleteByObj(CacheTag6c tag6c) {
		if (tag6c != null) {
			try {
				tag6c.delete();
				fifoSize--;
				return true;
			}
			catch (Exception ex) {
			}
		}
		return false;
	}
	
	/**
	 * Runs one raw statement with no lookup, so it returns true and lowers fifoSize even when no
	 * row has that ID.
	 */
	public static boolean deleteById(final long id) {
		boolean re = false;
		try {
			CacheTag6c.executeQuery("DELETE FROM " + TABLE_NAME + " WHERE ID = " + id);
			fifoSize--;
			re = true;
		}
		catch(Exception ex) {
		}
		return re;
	}
}
