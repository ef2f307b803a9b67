/*
 * Sets off an alarm action by checking tag reads against a SQLite whitelist. init first swaps in a
 * replacement database file when a readable one is waiting at the temporary path, then reads the
 * enable flag and match type from settings. Only when enabled does it subscribe hEpcLog and start
 * a worker. Every checkInterval ms the worker takes the queued reads, gathers distinct keys (EPC,
 * TID or user data, chosen by checkType) and calls BusEasAlarm matchAction if any key is in the
 * whitelist, or unMatchAction otherwise. setContext must be called before init, because the
 * whitelist controller is obtained with that context.
 */
package com.melrero.device.reader.business;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.melrero.device.reader.dal.GxChannelManager;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.dal.base.HandlerTagEpcLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcOver;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.sqlite.WhiteList;
import com.melrero.device.reader.sqlite.WhiteListController;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BusWhitelistCheck {
	
	private static BusWhitelistCheck instance;
	
	private static Context context;
	public static void setContext(Context _context){
		BusWhitelistCheck.context = _context;
	}
	private String tmpDbFilePath = "/sdcard/GxReader/white.db";
	private String dbFilePath = "/sdcard/white.db";
	private int checkInterval = 800;
	/**
	 * Defaults apply when parsing the settings fails: the check is off and matching uses TID. If
	 * only the second parse fails, the enable flag is still updated.
	 */
	private int checkOnOff = 0;
	private int checkType = 1;
	
	public static BusWhitelistCheck getInstance()
	{
		if (instance == null) {
			synchronized (BusWhitelistCheck.class){
				if (instance == null) {
					instance = new BusWhitelistCheck();
				}
			}
		}
		return instance;
    }
	
	public void init()
	{
		synchronized (BusWhitelistCheck.class){
			try {
				if (this.checkNewDataBase()) {
					this.loadNewDatabase();
					GxwlLog.i("[BusWhitelistCheck] load new database file success.");
				}
				WhiteListController.getInstance(context);
				try {
					this.checkOnOff = Integer.parseInt(Settings.getUseSettingItem("EnableWhitelistCheck").Value);
					this.checkType = Integer.parseInt(Settings.getUseSettingItem("WhitelistCheckType").Value);
				} catch (Exception e) {
				} 
				
				if (this.checkOnOff != 0) {
					this.subEvent();
					this.processWhitelist();
					GxwlLog.i("[BusWhitelistCheck] init success.");
				}
			} catch (Exception ex) {
				GxwlLog.e("[BusWhitelistCheck] init exception :" + ex.getMessage());
			}
		}
	}
	
	public void reInit()
	{
		this.dispose();
		this.init();
	}
	
	public void dispose()
	{
		synchronized (BusWhitelistCheck.class){
			try {
				this.unsubEvent();
				this.keepProcess = false;
				synchronized(queueEpcTag){
					queueEpcTag.notify();
				}
			} catch (Exception e) {
			}
		}
	}
	
	public void clear()
	{
		synchronized (BusWhitelistCheck.class){
			try {
				WhiteListController.getInstance(context).clear();
			} catch (Exception e) {
			}
		}
	}
	
	private static final int QUEUE_EPC_SIZE = 999;
	Queue<LogBaseEpcInfo> queueEpcTag = new LinkedList<LogBaseEpcInfo>();
	private boolean keepProcess = false;
	private int processRun = 0;
	
	/**
	 * Uses the same generation guard as the UDP reporter: a worker exits once keepProcess is false
	 * or a newer processRun has started.
	 */
	private void processWhitelist()
	{
		if (!this.keepProcess) {
			this.keepProcess = true;
			final int run = ++this.processRun;
			
			ThreadPoolUtils.run(new Runnable() {
				@Override
				public void run() {
					while (keepProcess && run == processRun) {
						try {
							Thread.sleep(checkInterval);
							ArrayList<String> keys = null;
							synchronized(queueEpcTag){
								// An empty queue leaves keys null and triggers no action, so the
								// alarm state changes only on passes that saw reads. For example,
								// three reads where two share a TID give two keys.
								if (queueEpcTag.size() > 0) {
									keys = new ArrayList<String>();
									for (LogBaseEpcInfo tagItem : queueEpcTag) {
										String matchKey = "";
										switch (checkType) {
										case 0:
											matchKey = tagItem.getEpc();
											break;
										case 1:
											matchKey = tagItem.getTid();
											break;
										case 2:											
											matchKey = tagItem.getUserdata();
											break;
										// With an unknown checkType every key stays empty and is
										// skipped, so each pass that saw reads ends in
										// unMatchAction.
										default:
											break;
										}
										if ( matchKey != null && !"".equals(matchKey) && !keys.contains(matchKey)) {
											keys.add(matchKey);
										}
									}
									queueEpcTag.clear();
								}
							}
							if (keys != null) {
								if (isAlarm(keys)) {
									BusEasAlarm.getInstance().matchAction();
								}else {
									BusEasAlarm.getInstance().unMatchAction();
								}
							}
						} catch (Exception e) {
							try {
								Thread.sleep(checkInterval);
							} catch (Exception e1) {
							}
						}
					}
				}
			}); 
		}
	}
	
	/**
	 * Returns true as soon as the lookup for the current match type returns at least one row. A
	 * null or empty key list, or an unknown type, gives false.
	 */
	private boolean isAlarm(ArrayList<String> keys)
	{
		boolean result = false;
		if (keys != null && keys.size() > 0) {
			List<WhiteList> lsWl = null;
			switch (checkType) {
			case 0:
				lsWl = WhiteListController.getInstance(context).searchByEpcs(keys);
				break;
			case 1:
				lsWl = WhiteListController.getInstance(context).searchByTids(keys);
				break;
			case 2:											
				lsWl = WhiteListController.getInstance(context).searchByUserdatas(keys);
				break;
			default:
				break;
			}
			
			if ( lsWl != null && lsWl.size() > 0) {
				result = true;
			}
		}
		return result;
	}
	
	HandlerTagEpcLog hEpcLog = new HandlerTagEpcLog() {

		@Override
		public void log(String readerName, LogBaseEpcInfo info) {
			try{
				// Unlike the UDP reporter, this callback does not check keepProcess. A null info
				// throws inside the try and is ignored. The queue is capped at 1000 entries.
				synchronized(queueEpcTag){
					if (info.getResult() == 0) {
						if (queueEpcTag.size() <= QUEUE_EPC_SIZE) {
							LogBaseEpcInfo nTag = new LogBaseEpcInfo();
							nTag.ackUnpack(info.cData);
							queueEpcTag.offer(nTag);
						}
						queueEpcTag.notify();
					}
				}
			}catch(Exception e){}
		}
	};
	
	HandlerTagEpcOver hEpcLogOver = new HandlerTagEpcOver() {

		@Override
		public void log(String readerName, LogBaseEpcOver info) {
		}
	};
	
	public void subEvent()
	{
		synchronized (GxChannelManager.class){
			GxBase.getInstance().subTagEpcLog(hEpcLog);
		}
	}
	
	public void unsubEvent()
	{
		synchronized (GxChannelManager.class){
			GxBase.getInstance().unsubTagEpcLog(hEpcLog);
		}
	}
	
	/**
	 * Returns true only if the temporary file opens read-only as SQLite, and the handle is closed
	 * right away. Only SQLiteException is caught here; any other error reaches init's catch.
	 */
	public boolean checkNewDataBase()
	{
		boolean result = true;
		
		SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(tmpDbFilePath, null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
        }
        if (db != null) {
            db.close();
        }
        if (db == null)
             result = false;
        
        return result;
	}
	
	public void loadNewDatabase() throws IOException
	{
		File dbFile = new File(this.dbFilePath);
        // The old file is deleted before the copy. The temporary file is removed afterwards, so
        // the next init does not copy it again.
        if(dbFile.exists()) dbFile.delete();
        
        FileOutputStream os = new FileOutputStream(this.dbFilePath);
        InputStream is = new FileInputStream(this.tmpDbFilePath);
        
        int count = 0;
        byte[] buffer = new byte[8192];
        
        count = is.read(buffer);
        while (count > 0) {
            os.write(buffer, 0, count);
            os.flush();
            count = is.read(buffer);
        }
        
        is.close();
        os.close();
        
        File dirSource = new File(this.tmpDbFilePath);
        if (dirSource.exists()){
        	dirSource.delete();
        }
	}
}
