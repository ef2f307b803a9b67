/*
 * Runs a trigger-driven tag read for a TCP peer when the CykeoPlcTcp setting turns it on. init
 * parses that JSON setting, opens a PlcTcpServer on port 9161, subscribes to tag and GPI events,
 * builds an antenna mask and starts one worker thread. A high level on GPI input 0 or 1 wakes the
 * worker, which starts one single-step inventory. It then waits for the tag handler to hand over
 * the first tag with result 0. A 12-byte EPC is then converted by getAsciiSerial and sent through
 * the server, and dispose clears isWorking and wakes the worker so it can exit.
 */
package com.melrero.device.reader.business.cykeo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.business.BusChannelGuard;
import com.melrero.device.reader.business.cykeo.tcpplc.PlcTcpServer;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.dal.base.HandlerGpiLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcOver;
import com.melrero.device.reader.gpio.Gin;
import com.melrero.device.reader.gpio.LogGpiInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetCykeoTcpPlc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetCapabilities;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseStop;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.HexUtils;
import com.melrero.device.reader.utils.ThreadPoolUtils;

public class BusPlcReport {
	private static BusPlcReport instance;

	private PlcTcpServer tcpServer;
	private int acceptPort = 9161;
	private boolean isWorking = false;
	/**
	 * Bit mask of antennas to inventory; starts with bit 0 set, and init ORs in one bit per
	 * reported antenna.
	 */
	private long enableAnt = 1;
	/**
	 * Milliseconds readSingle waits for a tag; init sets it from the settings with a floor of 100.
	 */
	private int readTimeout = 3000;
	private final int GPI_HIGH = 1;
	private final int GPI_LOW = 0;
	private Object lockReadSingle = new Object();
	private LogBaseEpcInfo lastReadTag = null;
	private Object lockProcessSingle = new Object();
	
	public static BusPlcReport getInstance()
	{
		if(instance==null)
		{
			synchronized (BusPlcReport.class) {
				if(instance==null)
				{
					instance=new BusPlcReport();
				}
			}
		}
		return instance;
	}
	
	public BusPlcReport()
	{
		
	}
	
	public void reInit()
	{
		try {
			dispose();
			init();
		} catch (Exception e) {
		}
	}
	
	public void init()
	{
		try {
			MsgAppGetCykeoTcpPlc msgAppGetCykeoTcpPlc = null;
			ObjectMapper mapperGetCykeoTcpPlc = new ObjectMapper();
			String strCykeoTcpPlc = Settings.getUseSettingItem("CykeoPlcTcp").Value;
			if (strCykeoTcpPlc != null && "" != strCykeoTcpPlc) {
				msgAppGetCykeoTcpPlc = mapperGetCykeoTcpPlc.readValue(strCykeoTcpPlc, MsgAppGetCykeoTcpPlc.class);
			}
			if(msgAppGetCykeoTcpPlc == null || msgAppGetCykeoTcpPlc.getOnOff()==0)return;
			// Clamps a short timeout, so a configured 50 becomes 100 ms.
			if(msgAppGetCykeoTcpPlc.getReadTimeout() < 100)
			{
				msgAppGetCykeoTcpPlc.setReadTimeout(100);
			}
			readTimeout = msgAppGetCykeoTcpPlc.getReadTimeout();
			tcpServer = new PlcTcpServer(acceptPort);
			subEvent();
			GxBase.getInstance().sendUnsynMsg(new MsgBaseStop());
			// 获取天线数量
					MsgBaseGetCapabilities msgBaseGetCapabilities = new MsgBaseGetCapabilities();
					GxBase.getInstance().sendSynMsg(msgBaseGetCapabilities);
					if (msgBaseGetCapabilities.getRtCode() == 0) {
						// Sets bit i for each antenna, so 4 antennas give 1|2|4|8 = 15.
						for (int i = 0; i < msgBaseGetCapabilities.getAntennaCount(); i++)
							enableAnt |= (long) Math.pow(2, i);
					}
			// 读标签
			isWorking = true;
			// isWorking is set just before this call, since the worker loop ends as soon as it
			// sees it false.
			processReadSingle();
		} catch (Exception e) {
		}
	}
	public void dispose() {
		try {
			// Clearing the flag before the notify lets the woken worker skip the read and leave
			// its loop.
			isWorking = false;
			synchronized (lockProcessSingle) {
				lockProcessSingle.notify();
			}
			if (tcpServer != null) {
				tcpServer.dispose();
			}
			unsubEvent();
		} catch (Exception e) {
		}
	}
	public String getDefaultConfigToString() {
		String rt = "";
		try {
			MsgAppGetCykeoTcpPlc msgAppGetCykeoTcpPlc = new MsgAppGetCykeoTcpPlc();
			msgAppGetCykeoTcpPlc.setOnOff(0);
			msgAppGetCykeoTcpPlc.setReadTimeout(3000);
			ObjectMapper mapper = new ObjectMapper();
			rt = mapper.writeValueAsString(msgAppGetCykeoTcpPlc);
		} catch (Exception e) {
		}
		return rt;
	}
	/**
	 * Joins the ASCII text of the first 6 EPC bytes minus its first 2 characters, keeping 4 of the
	 * 6, with the first 9 characters of the hex string for the last 6 bytes. Input that is null or
	 * not exactly 12 bytes returns null.
	 */
	private byte[] getAsciiSerial(byte[] hexData)
	{
		byte[] bs = null;
		try
		{
			if(hexData!=null && hexData.length == 12)
			{
				byte[] preByte = new byte[6];
				byte[] sufByte = new byte[6];
				System.arraycopy(hexData, 0, preByte, 0, 6);
				System.arraycopy(hexData, 6, sufByte, 0, 6);
				String preAsciiStr = new String(preByte, "ASCII");
				String sufAsciiStr = HexUtils.bytes2HexString(sufByte);
				bs = (preAsciiStr.substring(2)+sufAsciiStr.substring(0, 9)).getBytes("ASCII");
			}
		}
		catch(Exception ex)
		{
		}
		return bs;
	}
	/**
	 * Sends MsgBaseStop and clears the last tag, then sends a single-step MsgBaseInventoryEpc on
	 * the enabled antennas. It waits up to readTimeout for hEpcLog to notify and sends MsgBaseStop
	 * again. It returns the tag, or null when none arrived.
	 */
	private LogBaseEpcInfo readSingle() {
		try {
			GxBase.getInstance().sendUnsynMsg(new MsgBaseStop());
			
			lastReadTag = null;
			MsgBaseInventoryEpc msgBaseInventoryEpc = new MsgBaseInventoryEpc();
			msgBaseInventoryEpc.setAntennaEnable(enableAnt);
			msgBaseInventoryEpc.setInventoryMode(1); // 单步
			GxBase.getInstance().sendUnsynMsg(msgBaseInventoryEpc);
			synchronized (lockReadSingle) {
				lockReadSingle.wait(readTimeout);
			}
			GxBase.getInstance().sendUnsynMsg(new MsgBaseStop());
		} catch (Exception ex) {
		}
		return lastReadTag;
	}
	private void processReadSingle()
	{
		ThreadPoolUtils.run(new Runnable() {
			
			@Override
			public void run() {
				while(isWorking)
				{
					try
					{
						synchronized (lockProcessSingle) {
							// Waits without timeout for a GPI trigger or dispose; a trigger that
							// comes while a read is running finds no waiter and is not queued.
							lockProcessSingle.wait();
						}
						
						if(isWorking)
						{
							LogBaseEpcInfo rTag = readSingle();
							if(rTag!=null && rTag.getbEpc()!=null && rTag.getbEpc().length == 12)
							{
								if(tcpServer!=null)
								{
									byte[] sendData = getAsciiSerial(rTag.getbEpc());
									tcpServer.send(sendData);
								}
							}
						}
					}
					catch(Exception ex)
					{
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
					}
				}
				
			}
		});
	}
	public void subEvent() {
		synchronized (BusChannelGuard.class) {
			// 标签上报
			GxBase.getInstance().subTagEpcLog(hEpcLog);
			// gpi变化
			Gin.getInstance().subGpiLog(hGpiLog);
		}
	}
	public void unsubEvent() {
		synchronized (BusChannelGuard.class) {
			// 标签上报
			GxBase.getInstance().unsubTagEpcLog(hEpcLog);
			// gpi变化
			Gin.getInstance().unsubGpiLog(hGpiLog);
		}
	}
	HandlerGpiLog hGpiLog = new HandlerGpiLog() {
		@Override
		public void log(String readerName, LogGpiInfo msg) {
			try {
				if(msg.getLevel()==GPI_HIGH && (msg.getIndex() == 0 || msg.getIndex() == 1))
				{
					synchronized (lockProcessSingle) {
						lockProcessSingle.notify();
					}
				}
			}
			catch(Exception ex)
			{
			}
		}
	};
	HandlerTagEpcLog hEpcLog = new HandlerTagEpcLog() {
		@Override
		public void log(String readerName, LogBaseEpcInfo info) {
			try {
				if (info == null) return;
				if (!isWorking)return;
				synchronized (lockReadSingle) {
					// Only a result of 0 is kept; the tag is rebuilt from the event's msgData and
					// cData before readSingle is woken.
					if (info.getResult() == 0) {
						lastReadTag = new LogBaseEpcInfo();
						lastReadTag.msgData = info.msgData;
						lastReadTag.ackUnpack(info.cData);
						lockReadSingle.notify();
					}
				}
				
			} catch (Exception ex) {
			}
		}
	};
	HandlerTagEpcOver hEpcLogOver = new HandlerTagEpcOver() {
		@Override
		public void log(String readerName, LogBaseEpcOver info) {
		}
	};
}
