/*
 * Works out which way someone crosses a channel from two GPI inputs, then reports each crossing
 * with the tags read around it and lights a Gout from the server's reply. A rising edge on the in
 * input followed by one on the out input within the interval counts as "in"; the reverse order
 * counts as "out". Between crossings, successful tag reads are buffered by EPC in a shared map.
 * Each crossing is queued, and a worker thread attaches the buffered tags, posts the report and,
 * on a green reply, wakes a second thread that pulses a Gout. init must read a valid setting
 * before handlers are subscribed and both threads start; dispose clears the loop flags and
 * notifies both monitors so the threads leave their loops.
 */
package com.melrero.device.reader.business;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.business.channelguard.CLReportData;
import com.melrero.device.reader.business.channelguard.CLResultData;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.dal.base.HandlerGpiLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcOver;
import com.melrero.device.reader.entity.TagRow;
import com.melrero.device.reader.gpio.Gin;
import com.melrero.device.reader.gpio.Gout;
import com.melrero.device.reader.gpio.LogGpiInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetDWChannelGuard;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;
import com.melrero.device.reader.web.client.GxwlWebClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 说明：通道监控 业务实现处理类（根据进、出 GPI 触发上报，并按返回结果点亮 Gout）
 *
 */
public class BusWxlf_bak {
	/**
	 * Also matched against the alarm type in the server reply, so a reply with alarm type 1 lights
	 * green.
	 */
	public static final int LIGHT_GREEN_INDEX = 1; // 通过为绿色 Gout 状态序号
	private static final int LIGHT_YELLOW_INDEX = 2; // 出错 Gout 状态序号
	private static final int LIGHT_RED_INDEX = 3; // 不通过 Gout状态 序号
	/**
	 * Once the map holds more than this (100 entries), every read is dropped, including count
	 * updates for known tags, until the next report clears the map.
	 */
	private static final int MAP_ROW_SIZE = 99;
	/**
	 * Queue limit; a crossing that arrives while the queue is full is dropped.
	 */
	private static final long QUEUE_MAX = 9999;

	private static BusWxlf_bak instance;

	/**
	 * Time of the last rising edge on each input; zero means no edge is pending.
	 */
	private static long inTime = 0;
	private static long outTime = 0;
	/**
	 * Longest gap in ms between the two edges that still counts as one crossing; init replaces it
	 * with the configured value.
	 */
	private static long inOutInterval = 2 * 1000;

	/**
	 * init replaces only the first entry, and postReport posts to every entry.
	 */
	private List<String> lsReportUrl = new ArrayList<String>() {
		{
			add("http://192.168.1.2:8080/");
		}
	};

	// 进、出 GPIO 的 SN ，默认0、1
	private int inGpiIndex = 0;
	private int outGpiIndex = 1;

	private final int GPI_HIGH = 1;
	private final int GPI_LOW = 0;

	private String deviceSerial = "";

	/**
	 * Timeout in ms passed to the web client post.
	 */
	private int reportPostTimeout = 1000;

	/**
	 * Tag buffering runs only while this is true; it is set at the very end of a successful init
	 * and cleared by dispose.
	 */
	private boolean isWorking = false;

	/**
	 * Also the sleep before retrying a failed post, and the look-back window for tags before a
	 * report's first time.
	 */
	private int cycle = 2 * 1000; // 闸机监控周期

	/**
	 * Minimum read count a tag needs to be reported; at 1, every buffered tag passes.
	 */
	private int validCount = 1; // 监控在 cycle 周期内，有效次数

	// 检测工作状态的间隔
	private int checkWorkingTimeInterval = 2 * 1000;

	private Object lockCheckWorkingTime = new Object();

	// 读取到的标签缓存（按 EPC）
	private HashMap<String, TagRow> hpTagRow = new HashMap<String, TagRow>();

	/**
	 * Pending reports, guarded by the list's own monitor: triggerInOut notifies it and the worker
	 * waits on it.
	 */
	private LinkedList<CLReportData> queueReport = new LinkedList<CLReportData>();

	private boolean keepProcessReport = false;

	private boolean keepRunLight = false;
	/**
	 * The light thread waits on this monitor; a notify starts one pulse or, when keepRunLight is
	 * false, lets the thread leave its loop.
	 */
	private Object endOfLightWait = new Object();
	/**
	 * Which Gout to pulse and for how many ms; the lightOf methods write these before notifying,
	 * and the light thread reads them.
	 */
	private int endOfLight = LIGHT_GREEN_INDEX; // 1:绿、2:黄(GOUT 2)、3:红(GOUT 3)
	private int endOfWaitTime = 3000;
	
	HandlerGpiLog hGpiLog = new HandlerGpiLog() {
		@Override
		public void log(String readerName, LogGpiInfo msg) {
			try {
				// Only high levels count. Example with an interval of 2000: in at 1000, then out
				// at 2500, gives 1500 <= 2000, so an "in" report is made with first time 1000 and
				// last time 2500.
				if(msg.getLevel()==GPI_HIGH) {
					if(msg.getIndex()==inGpiIndex) {
						inTime = SystemClock.now();
						// An in edge that comes soon after a pending out edge means the crossing
						// went the other way.
						if((outTime !=0) && (inTime-outTime)<=inOutInterval) {
							System.out.println("[BusChannelGuard] - [out]");
							CLReportData reportData = new CLReportData();
							reportData.setSerialNo(deviceSerial);
							reportData.setInOrOut("out");
							reportData.setFirstTime(outTime);
							reportData.setLastTime(inTime);
							
							triggerInOut(reportData);
							// Both times are reset, so the next crossing needs two fresh edges.
							inTime = 0;
							outTime = 0;
						}
					}
					
					if(msg.getIndex()==outGpiIndex) {
						outTime = SystemClock.now();
						if((inTime !=0) && (outTime-inTime)<=inOutInterval) {
							System.out.println("[BusChannelGuard] - [in]");
							CLReportData reportData = new CLReportData();
							reportData.setSerialNo(deviceSerial);
							reportData.setInOrOut("in");
							reportData.setFirstTime(inTime);
							reportData.setLastTime(outTime);
							
							triggerInOut(reportData);
							inTime = 0;
							outTime = 0;
						}
					}
				}
			}
			catch(Exception ex) {
				
			}
		}
	};

	HandlerTagEpcLog hEpcLog = new HandlerTagEpcLog() {
		@Override
		public void log(String readerName, LogBaseEpcInfo info) {
			try {
				if(info !=null && isWorking && info.getResult() == 0) {
					// Unpacks a fresh copy from the raw data, and the buffer uses only that copy's
					// fields.
					LogBaseEpcInfo nTag = new LogBaseEpcInfo();
					nTag.msgData = info.msgData;
					nTag.ackUnpack(info.cData);
					
					//注册在线卡只根据EPC判断
					synchronized(hpTagRow){
				        if(hpTagRow.size()>MAP_ROW_SIZE) return;
				        
				        long timeNow = SystemClock.now();
				        // A repeat read raises the count and the last-seen time; a first read
				        // stores the identity fields and sets both times to now.
				        if (hpTagRow.containsKey(nTag.getEpc())) {
				        	TagRow tr=hpTagRow.get(nTag.getEpc());
				        	tr.setAllAnt(tr.getAllAnt() + 1);
				        	tr.setlLastTime(timeNow);
				        } else {
				            TagRow tr=new TagRow();
				            tr.setEpc(nTag.getEpc());
				            tr.setBepc(nTag.getbEpc());
				            tr.setTid(nTag.getTid());
				            tr.setUserdata(nTag.getUserdata());
				            tr.setBuserdata(nTag.getbUser());
				            tr.setlFirstTime(timeNow);
				            tr.setlLastTime(timeNow);
				            hpTagRow.put(nTag.getEpc(),tr);
				        }
				    }
				}
			}
			catch(Exception ex) {
				
			}
		}
	};
    
	HandlerTagEpcOver hEpcLogOver  = new HandlerTagEpcOver() {
		@Override
		public void log(String readerName, LogBaseEpcOver info) {
		}
	};
	
	/**
	 * Creates the shared instance lazily, taking the class lock only while none exists yet.
	 */
	public static BusWxlf_bak getInstance(){
        if(instance == null) {
            synchronized(BusWxlf_bak.class) {
                if(instance == null) {
                    instance = new BusWxlf_bak();
                }
            }
        }
        return instance;
    }

	/**
	 * 初始化相关数据
	 */
	public void init() {
		try {
			ObjectMapper mapperGetDWChannelGuard=new ObjectMapper();
			String strDWChannelGuard=Settings.getUseSettingItem("DwChannelGuard").Value;

			// With no stored setting, init returns before subscribing or starting threads, and
			// isWorking stays false.
			if (strDWChannelGuard == null || "" == strDWChannelGuard)
				return;

			MsgAppGetDWChannelGuard msgAppGetDWChannelGuard = mapperGetDWChannelGuard.readValue(strDWChannelGuard,
					MsgAppGetDWChannelGuard.class);

			// Any mode other than 3 also leaves everything stopped.
			if (msgAppGetDWChannelGuard.getOnOff() != 3/*负责服务通道管理*/)
				return;

			this.inGpiIndex = msgAppGetDWChannelGuard.getInGpiIndex();
			this.outGpiIndex = msgAppGetDWChannelGuard.getOutGpiIndex();

			this.inOutInterval = msgAppGetDWChannelGuard.getInOutTimeout();

			this.deviceSerial = msgAppGetDWChannelGuard.getChannelNo();

			this.lsReportUrl.set(0, msgAppGetDWChannelGuard.getLsUrl());

			// The setting is in seconds, so 2 becomes 2000 ms.
			this.cycle = msgAppGetDWChannelGuard.getCycle() * 1000;

			this.reportPostTimeout = msgAppGetDWChannelGuard.getTimeout() * 1000;

			// 初始化相关事件
			this.subEvent();

			// 初始化 上报相关数据并启动线程
			this.processReport();

			// 初始化 灯的逻辑数据并启动线程
			this.processGoutEndOf();

			// Set last, so tags are buffered only once the threads run; any exception earlier is
			// swallowed and leaves this false.
			this.isWorking = true;

			GxwlLog.i("[BusWxlf] ======== Init success. ======== ");
		}
		catch(Exception ex) {
			
		}
	}
	
	/**
	 * Stops everything, then reads the setting again and restarts from it.
	 */
	public void reInit() {
		try {
			//停处理任务
			dispose();
			init();
		}
		catch(Exception ex) {
			
		}
	}
	/**
	 * Each notify wakes a waiting thread, which then sees its cleared flag and leaves its loop;
	 * the 200 ms sleep gives the threads time for that before a following init.
	 */
	public void dispose() {
		try {
			this.isWorking = false;

			// 移除相关事件
			this.unsubEvent();

			// 停止上报数据的线程
			this.keepProcessReport = false;
			synchronized (queueReport) {
				queueReport.notify();
			}

			// 停止处理 Gout
			this.keepRunLight = false;
			synchronized (endOfLightWait) {
				endOfLightWait.notify();
			}

			Thread.sleep(200);
		}
		catch(Exception ex) {
			
		}
	}
	
	/**
	 * Runs on the GPI handler's thread: it appends the report to the tail of the queue and wakes
	 * the worker.
	 */
	private void triggerInOut(CLReportData reportData) {
	    try {
	    	if(queueReport.size() < QUEUE_MAX) {
	            synchronized(queueReport) {
	            	//将数据添加至缓存
	            	queueReport.offer(reportData);
	                
	            	//开始上报数据
	            	queueReport.notify();
	            }
	        }
	    }
	    catch(Exception ex) {

	    }
	}
	
	/**
	 * Starts the worker only when none is running; clearing the queue drops reports left from an
	 * earlier run.
	 */
	private void processReport() {
		try {
			if(!keepProcessReport) {
				keepProcessReport = true;
				queueReport.clear();
				ThreadPoolUtils.run(new Runnable() {
					@Override
					public void run() {
						while(keepProcessReport) {
							CLReportData report = null;
				            try {
		                        synchronized(queueReport) {
			                        // After a wait the loop checks the flag and the queue again,
			                        // so the wake-up from dispose ends the loop.
			                        if(queueReport.size()<= 0) {
			                        	queueReport.wait();
			                        }
			                        else {
			                        	report = queueReport.poll();
			                        }
		                        }
		                        
		                        if(report != null) {
		                            // Tags are taken before the first post only (no report time yet), so a
		                            // retried report keeps its own.
		                            if(report.getReportTime() == null) {
		                                getTagByFirstLastTime(report);
		                            }
								
									String response = postReport(report);
									if("".equals(response) || response == null) {
										// Gout 2 shows whether the server answered: off after an
										// empty or null reply, on after any other reply.
										Gout.getInstance().onOff(2, 0);
										
										//休眠
			                            Thread.sleep(cycle);
			                            
			                            //重新加回队列
			                            synchronized(queueReport) {
			                            	// Put back at the head, so after the sleep this report
			                            	// is retried before newer ones.
			                            	queueReport.offerFirst(report);
			                            }
									}
									else {
										Gout.getInstance().onOff(2, 1);

										ObjectMapper mapperCLResultData = new ObjectMapper();
										CLResultData resultData = mapperCLResultData.readValue(response,
												CLResultData.class);
										if (resultData != null) {
											// Only alarm type 1 changes a light; every other type
											// is ignored.
											switch (resultData.getAlarmType()) {
											case LIGHT_GREEN_INDEX:
												lightOfGREEN(resultData.getAlarmTime());
												break;
											default:
												break;
											}
										}
									}
								}
				            }
				            catch(Exception ex) {
				            	//休眠1s防止异常后死循环
				            	try {
				            		// Without this pause, a repeating exception would make the
				            		// loop spin.
				            		Thread.sleep(1000);
				            	}
								catch(Exception ex1) {

								}
				            }
						}
						keepProcessReport = false;
					}
		        });
			}
		}
		catch(Exception ex) {
		}
	}
	
    /**
     * Takes all buffered tags and empties the buffer in one locked step, so each read goes into at
     * most one report. It then keeps tags read enough times and last seen after first time minus
     * cycle. Example: first time 10000 and cycle 2000 drop a tag last seen at 8000 and keep one
     * seen at 8001.
     */
    private void getTagByFirstLastTime(CLReportData reportData) {
        HashMap<String,TagRow> hpTagRowCopy = new HashMap<String,TagRow>();

        synchronized(hpTagRow){
            for (Map.Entry<String, TagRow> entry : hpTagRow.entrySet()) {
            	hpTagRowCopy.put(entry.getKey(), entry.getValue());
            }      
            hpTagRow.clear();
        }
        
        // With an empty buffer the report's tags are left untouched.
        if(hpTagRowCopy.size()>0) {
	        ArrayList<String> tags = new ArrayList<String>();
	        for (Map.Entry<String, TagRow> entry : hpTagRowCopy.entrySet()) {
	        	//如果出现次数大于等于validCount而且有效出现时间
	        	if((entry.getValue().getAllAnt() >= validCount) && (entry.getValue().getlLastTime() > (reportData.getFirstTime()-cycle)) ){
	        		tags.add(entry.getValue().getEpc());
	            }
	        }
	        reportData.setTags(tags);
        }
    }
    
    /**
     * Stamps the report time, then posts to each non-empty URL in turn; only the last response is
     * returned, and "" when nothing was posted.
     */
    private String postReport(CLReportData reportData) throws IOException {
    	String postResult = "";
    	if(reportData != null && lsReportUrl != null && lsReportUrl.size() > 0)
        {
            //上报数据
			reportData.setReportTime(new Date());
        	
            for(String urlItem:lsReportUrl) {
                if(urlItem != null && "" != urlItem) {
                    //同步提交并返回结果
                    postResult = GxwlWebClient.getInstance().postJsonSyncRtJson(urlItem, reportData,reportPostTimeout);  
                }
            }
        }
    	
    	return postResult;
    }
    
	/**
	 * 获取默认的配置数据
	 * @return
	 */
	public String getDefaultConfigToString() {
		// Builds the default setting as JSON with mode 0, which init treats as off.
		String rt = "";
		try {
			MsgAppGetDWChannelGuard msgAppGetDWChannelGuard = new MsgAppGetDWChannelGuard();
			msgAppGetDWChannelGuard.setOnOff(0);
			msgAppGetDWChannelGuard.setCycle(2);
			msgAppGetDWChannelGuard.setTimeout(5);
			msgAppGetDWChannelGuard.setLsUrl("http://192.168.1.68:8080/dw");
			msgAppGetDWChannelGuard.setInGpiIndex(0);
			msgAppGetDWChannelGuard.setOutGpiIndex(1);
			msgAppGetDWChannelGuard.setInOutTimeout(2000);
			msgAppGetDWChannelGuard.setChannelNo("SN666666");
			
			ObjectMapper mapper = new ObjectMapper();
			rt=mapper.writeValueAsString(msgAppGetDWChannelGuard);
		}
		catch(Exception ex) {
			
		}
		return rt;
	}
	
    /**
     * Each notify makes one pulse: the Gout goes high, the thread waits up to endOfWaitTime, then
     * the Gout goes low.
     */
    private void processGoutEndOf() {
    	if(!keepRunLight) {
			keepRunLight = true;
			ThreadPoolUtils.run(new Runnable() {
				@Override
				public void run() {
					while(keepRunLight) {
						try {
							synchronized(endOfLightWait) {
								endOfLightWait.wait();
								if(keepRunLight) {
									Gout.getInstance().onOff(endOfLight, GPI_HIGH);
									// This wait releases the monitor, so a notify during a pulse
									// ends it early instead of queuing another one.
									endOfLightWait.wait(endOfWaitTime);
									Gout.getInstance().onOff(endOfLight, GPI_LOW);
								}
							}
						}
						catch(Exception ex) {
							//休眠1s防止异常后-死循环
			            	try {
			            		Thread.sleep(1000);
			            	}
							catch(Exception ex1) {

							}
						}
					}
				}
			});
		}
    }
    
    /**
     * Stores the time and green index, then wakes the light thread; a notify sent while the thread
     * is not waiting has no effect.
     */
    private void lightOfGREEN(int lightTime) {
    	try {
    		endOfWaitTime = lightTime;
    		endOfLight = LIGHT_GREEN_INDEX;
	        synchronized(endOfLightWait) {
	        	//开始点亮Gout
	        	endOfLightWait.notify();
	        }
    	}
    	catch(Exception ex) {
    		
    	}
    }
    /**
     * Same as lightOfGREEN, with the yellow index.
     */
    private void lightOfYELLOW(int lightTime) {
    	try {
    		endOfWaitTime = lightTime;
    		endOfLight = LIGHT_YELLOW_INDEX;
	        synchronized(endOfLightWait) {
	        	//开始点亮Gout
	        	endOfLightWait.notify();
	        }
    	}
    	catch(Exception ex) {
    		
    	}
    }
    /**
     * Same as lightOfGREEN, with the red index.
     */
    private void lightOfRED(int lightTime) {
    	try {
    		endOfWaitTime = lightTime;
    		endOfLight = LIGHT_RED_INDEX;
	        synchronized(endOfLightWait) {
	        	//开始点亮Gout
	        	endOfLightWait.notify();
	        }
    	}
    	catch(Exception ex) {
    		
    	}
    }
	
	/**
	 * Registers the tag and GPI handlers with their sources under a class lock that unsubEvent
	 * shares, so the two never interleave.
	 */
	public void subEvent() {
        synchronized(BusWxlf.class) {
            GxBase.getInstance().subTagEpcLog(hEpcLog);
            Gin.getInstance().subGpiLog(hGpiLog);   
        }
	}

	public void unsubEvent() {
		synchronized(BusWxlf.class) {
        	GxBase.getInstance().unsubTagEpcLog(hEpcLog);
        	Gin.getInstance().unsubGpiLog(hGpiLog);
        }
	}
}
