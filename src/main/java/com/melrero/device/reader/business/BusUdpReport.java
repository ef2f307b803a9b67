/*
 * Forwards successful tag reads from the reader to a remote UDP endpoint, one datagram per
 * distinct tag. init reads the endpoint and flush interval from settings, fills in the device
 * serial if needed, opens the socket, subscribes hEpcLog and starts one worker. The callback
 * thread only appends to queueEpcTag. The worker drains that queue into a local map keyed by tag,
 * counting repeats, and postTag sends the map each time the flush interval has passed. dispose
 * unsubscribes, closes the socket and stops the worker, and reInit runs dispose then init.
 */
package com.melrero.device.reader.business;

import com.melrero.device.reader.ReaderDevice;
import com.melrero.device.reader.dal.GxChannelManager;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.dal.base.HandlerTagEpcLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcOver;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderInfo;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class BusUdpReport {
	
	private static BusUdpReport instance;
	
	private DatagramSocket ds = null;
	private InetSocketAddress postAddr = null;
	private String remoteIp = "192.168.1.2";
	private String deviceSerial = ReaderDevice.DEVICE_SERIAL;
	int remotePort = 8160;
	
	private int checkInterval = 800;
	
	public static BusUdpReport getInstance()
	{
		if (instance == null) {
			synchronized (BusUdpReport.class){
				if (instance == null) {
					instance = new BusUdpReport();
				}
			}
		}
		return instance;
    }
	
	/**
	 * Holds the class lock so that it cannot interleave with dispose. The interval setting is
	 * multiplied by 10 and compared with millisecond clock differences, so a setting of 5 gives 50
	 * ms, and a setting of 0 or less gives 10 ms.
	 */
	public void init()
	{
		synchronized (BusUdpReport.class){
			try {
				this.remoteIp = Settings.getUseSettingItem("UdpReportIp").Value;
				this.remotePort = Integer.parseInt(Settings.getUseSettingItem("UdpReportPort").Value);
				this.checkInterval = Integer.parseInt(Settings.getUseSettingItem("UdpReportInterval").Value);
				if (this.checkInterval <= 0) {
					this.checkInterval = 10;
				}else {
					this.checkInterval *= 10;
				}
				this.postAddr = new InetSocketAddress(this.remoteIp, this.remotePort);
				// When the serial is blank, a synchronous reader-info request supplies it. A
				// return code of 0 stores the IMEI both here and in ReaderDevice; any other code
				// leaves the serial blank.
				if (this.deviceSerial == null || "".equals(this.deviceSerial)) {
					MsgAppGetReaderInfo msgAppGetReaderInfo = new MsgAppGetReaderInfo();
					GxBase.getInstance().sendSynMsg(msgAppGetReaderInfo);
					if (msgAppGetReaderInfo.getRtCode() == 0) {
						this.deviceSerial = msgAppGetReaderInfo.getImei();
						ReaderDevice.DEVICE_SERIAL = this.deviceSerial;
					}
				}
			} catch (Exception e) {
				// Without a valid address every send would fail: no worker starts, the error is logged.
				GxwlLog.e("[BusUdpReport] init exception:" + e.getMessage());
				return;
			} 
			
			try {
				ds = new DatagramSocket();
				this.subEvent();
				this.processUdpReport();
				GxwlLog.i("[BusUdpReport] init success.");
			} catch (Exception ex) {
				GxwlLog.e("[BusUdpReport] init exception:" + ex.getMessage());
			}
		}
	}
	
	public void reInit()
	{
		this.dispose();
		this.init();
	}
	
	private static final int QUEUE_EPC_SIZE = 65535;
	Queue<LogBaseEpcInfo> queueEpcTag = new LinkedList<LogBaseEpcInfo>();
	private boolean keepProcess = false;
	private int processRun = 0;
	
	/**
	 * processRun is a generation counter: each start captures its own number, so a worker from an
	 * earlier init exits once a later one starts, even if keepProcess is true again.
	 */
	private void processUdpReport()
	{
		if (!keepProcess) {
			this.keepProcess = true;
			final int run = ++this.processRun;
			ThreadPoolUtils.run(new Runnable() {
				@Override
				public void run() {
					long lastFlushTime = SystemClock.now();
					HashMap<String, LogBaseEpcInfo> hpTags = new HashMap<String, LogBaseEpcInfo>();
					while (keepProcess && run == processRun) {
						try {
							Thread.sleep(800);
							if (!keepProcess || run != processRun) {
								break;
							}
							long checkNow = SystemClock.now();
							// The check runs only once per 800 ms sleep, so the flush period is
							// never shorter than one loop pass. If postTag throws, the map is kept
							// and the whole batch is sent again on a later pass.
							if (checkNow - lastFlushTime > checkInterval) {
								postTag(hpTags.values());
								lastFlushTime = checkNow;
								hpTags.clear();
							}
							Queue<LogBaseEpcInfo> pollQueueEpcTag;
							// Copying and clearing under the lock keeps the callback thread
							// blocked only briefly. Tags drained here are sent on a later flush,
							// because the flush already ran above.
							synchronized (queueEpcTag) {
								pollQueueEpcTag = new LinkedList<LogBaseEpcInfo>(queueEpcTag);
								queueEpcTag.clear();
							}
							while (pollQueueEpcTag.peek() != null) {
								LogBaseEpcInfo tagItem = pollQueueEpcTag.poll();
								if (tagItem.getEpc() != null) {
									String itemKey = tagItem.getEpc();
									// A tag carrying TID data is keyed by EPC plus TID, so the
									// same EPC with different TIDs stays separate.
									if (tagItem.getbTid() != null) {
										itemKey = itemKey + tagItem.getTid();
									}
									Long utcLong = SystemClock.now();
									if (!hpTags.containsKey(itemKey)) {
										tagItem.setlUtcSecond(utcLong / 1000);
										// The time is split into seconds and microseconds: 1234567
										// ms gives second 1234 and microseconds 567000. Repeat
										// reads move the time to the latest read and raise the
										// count.
										tagItem.setlUtcMicroseconds((utcLong % 1000) * 1000);
										tagItem.setTotalCount(1);
										hpTags.put(itemKey, tagItem);
									}else {
										LogBaseEpcInfo hpItem = hpTags.get(itemKey);
										hpItem.setlUtcSecond(utcLong / 1000);
										hpItem.setlUtcMicroseconds((utcLong % 1000) * 1000);
										hpItem.setTotalCount(hpItem.getTotalCount() + 1);
									}
								}
							}
						} catch (Exception e) {
							try {
								Thread.sleep(1000);
							} catch (Exception e1) {
							}
						}
					}
				}
			});
		}
	}
	
	public void dispose()
	{
		synchronized (BusUdpReport.class){
			try {
				this.unsubEvent();
				if (ds != null) {
					ds.close();
					ds = null;
				}
				this.keepProcess = false;
				synchronized(queueEpcTag){
					queueEpcTag.notify();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Needs a successful init first, because ds and postAddr must be set. Items with empty msgData
	 * are skipped, and every other item gets the current serial and is re-packed before its bytes
	 * are sent.
	 */
	public void postTag(Collection<LogBaseEpcInfo> lsReport) throws IOException
	{
		if (lsReport != null && lsReport.size() > 0) {
			for (LogBaseEpcInfo itemEpc : lsReport) {
				if (itemEpc.msgData != null && itemEpc.msgData.length > 0) {
					itemEpc.setDeviceSerial(this.deviceSerial);
					itemEpc.pack();
					itemEpc.toBytes();
					DatagramPacket dp = new DatagramPacket(itemEpc.msgData, itemEpc.msgData.length);
					dp.setSocketAddress(this.postAddr);
					ds.send(dp);
				}
			}
		}
	}
	
	HandlerTagEpcLog hEpcLog = new HandlerTagEpcLog() {

		@Override
		public void log(String readerName, LogBaseEpcInfo info) {
			try{
				// Reads are queued only while a worker is running and the result code is 0. Each
				// read is copied into a new object, so later changes by the worker do not touch
				// the caller's instance.
				if (keepProcess && info != null && info.getResult() == 0) {
					LogBaseEpcInfo nTag = new LogBaseEpcInfo();
					nTag.msgData = info.msgData;
					nTag.ackUnpack(info.cData);
					synchronized(queueEpcTag){
						// The check comes before the offer, so the queue holds at most 65536
						// entries, and any read beyond that is dropped.
						if (queueEpcTag.size() <= QUEUE_EPC_SIZE) {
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
}
