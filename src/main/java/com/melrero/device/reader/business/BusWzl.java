/*
 * Runs a two-sensor passage check on a tag reader: signals on an "in" and an "out" GPI input
 * decide the direction of each passage, tag reads are counted in a shared map, and each passage is
 * posted as JSON to a configured URL. The GPI handler pairs the two inputs within inOutInterval
 * and enqueues a CLReportData. A pooled worker thread takes each report from the queue, attaches
 * the EPCs read around the passage time, posts it, and puts it back at the head of the queue when
 * the reply is empty. A non-empty reply switches output 2 and can ask a second pooled thread to
 * hold a light output on for a given time. Nothing runs until init finds the stored setting
 * enabled, and dispose stops both threads and the event subscriptions.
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

public class BusWzl {
    private static BusWzl instance;

    /**
     * Returns the shared instance, creating it on the first call under the class lock; the second
     * null check stops two racing callers from each creating one.
     */
    public static BusWzl getInstance() {
        if (instance == null) {
            synchronized (BusWzl.class) {
                if (instance == null)
                    instance = new BusWzl();
            }
        }
        return instance;
    }

    public static final int LIGHT_GREEN_INDEX = 1;//绿灯索引，带开和关
    private static final int LIGHT_YELLOW_INDEX = 2;//黄灯索引，带开和关
    private static final int LIGHT_RED_INDEX = 3;   //红灯索引，带开和关
    /**
     * The EPC handler inserts while the map holds at most this many rows, so the map can reach 100
     * entries.
     */
    private static final int MAP_ROW_SIZE = 99;//查询读到的每个标签的存储大小
    /**
     * triggerInOut drops new passages once the queue holds this many reports.
     */
    private static final long QUEUE_MAX = 9999L; //缓存进出数据条数
    /**
     * Times in ms of the last unmatched high level on the in and out inputs; 0 means no pending
     * edge, and both are reset after each paired passage.
     */
    private static long inTime = 0;
    private static long outTime = 0;
    /**
     * Largest gap in ms between the two inputs that still counts as one passage.
     */
    private static long inOutInterval = 2000;


    /**
     * Holds one entry, which init replaces at index 0 with the configured URL.
     */
    private List<String> lsReportUrl = new ArrayList<String>() {
        {
            add("http://192.168.1.2:8080/");
        }
    };
    private int inGpiIndex = 0;
    private int outGpiIndex = 1;
    private final int GPI_HIGH = 1;
    private final int GPI_LOW = 0;
    private String deviceSerial = "";
    private int reportPostTimeout = 1000;
    private boolean isWorking = false;
    /**
     * In ms; used both as the pause before a failed post is retried and as how far before a
     * passage's first time a tag may have been last seen.
     */
    private int cycle = 2000;
    /**
     * Minimum read count a tag needs to be included in a report.
     */
    private int validCount = 1;
    private int checkWorkingTimeInterval = 2000;
    private Object lockCheckWorkingTime = new Object();
    /**
     * EPC to TagRow for reads since the last report; guarded by its own monitor, filled by hEpcLog
     * and drained by getTagByFirstLastTime.
     */
    private HashMap<String, TagRow> hpTagRow = new HashMap<>();
    /**
     * Pending passage reports; its monitor guards it and its notify wakes the report worker.
     */
    private LinkedList<CLReportData> queueReport = new LinkedList<>();
    private boolean keepProcessReport = false;
    private boolean keepRunLight = false;
    private Object endOfLightWait = new Object();
    /**
     * Output index and on-time in ms that the light thread reads after each notify on
     * endOfLightWait.
     */
    private int endOfLight = LIGHT_GREEN_INDEX;
    private int endOfWaitTime = 3000;

    public BusWzl() {
    }

    /**
     * @Title: init
     * @Description: 初始化
     * @return: void
     */
    public void init() {
        // Only the stored setting with onOff equal to 3 starts the module; any other value, a
        // missing setting or unparsable JSON leaves isWorking false with no threads or
        // subscriptions, since the exception is swallowed.
        try {
            ObjectMapper mapperGetDWChannelGuard = new ObjectMapper();
            String strDWChannelGuard = Settings.getUseSettingItem("DwChannelGuard").Value;
            if (strDWChannelGuard != null && "" != strDWChannelGuard) {
                MsgAppGetDWChannelGuard msgAppGetDWChannelGuard = mapperGetDWChannelGuard.readValue(strDWChannelGuard, MsgAppGetDWChannelGuard.class);
                if (msgAppGetDWChannelGuard.getOnOff() == 3) {
                    inGpiIndex = msgAppGetDWChannelGuard.getInGpiIndex();
                    outGpiIndex = msgAppGetDWChannelGuard.getOutGpiIndex();
                    inOutInterval = msgAppGetDWChannelGuard.getInOutTimeout();
                    deviceSerial = msgAppGetDWChannelGuard.getChannelNo();
                    lsReportUrl.set(0, msgAppGetDWChannelGuard.getLsUrl());
                    // Cycle and timeout are stored in seconds and converted here to ms, so a cycle
                    // of 2 becomes 2000.
                    cycle = msgAppGetDWChannelGuard.getCycle() * 1000;
                    reportPostTimeout = msgAppGetDWChannelGuard.getTimeout() * 1000;
                    // Handlers are subscribed and both threads started before isWorking is set;
                    // until then the EPC handler ignores reads.
                    subEvent();
                    processReport();
                    processGoutEndOf();
                    isWorking = true;
                    GxwlLog.i("[BusWzl] ======== Init success. ======== ");
                }
            }
        } catch (Exception ex) {
        }
    }

    public void reInit() {
        try {
            // dispose must run first so the old handlers are unsubscribed and the old threads see
            // their flags cleared before init sets them again.
            dispose();
            init();
        } catch (Exception ex) {
        }
    }

    public void dispose() {
        try {
            // Clearing each flag before its notify means the woken thread sees false and leaves
            // its loop.
            isWorking = false;
            unsubEvent();
            keepProcessReport = false;
            synchronized (queueReport) {
                queueReport.notify();
            }
            keepRunLight = false;
            synchronized (endOfLightWait) {
                endOfLightWait.notify();
            }
            // The pause lets the woken threads see the cleared flags before a following init sets
            // them again.
            Thread.sleep(200);
        } catch (Exception ex) {
        }
    }

    /**
     * @Title: triggerInOut
     * @Description: 进出触发，增加触发到缓存，并通知处理
     * @param: @reportData 触发数据
     * @return: void
     */
    private void triggerInOut(CLReportData reportData) {
        try {
            // The size is read outside the lock, so the limit is approximate; a report over the
            // limit is dropped without notice.
            if (queueReport.size() < QUEUE_MAX) {
                synchronized (queueReport) {
                    queueReport.offer(reportData);
                    queueReport.notify();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * @Title: processReport
     * @Description: 单开线程处理事件的上报数据
     * @return: void
     */
    private void processReport() {
        try {
            // The flag makes repeated calls start only one worker; clearing the queue discards
            // reports left from a previous run.
            if (keepProcessReport == false) {
                keepProcessReport = true;
                queueReport.clear();
                ThreadPoolUtils.run(new Runnable() {
                    @Override
                    public void run() {
                        while (keepProcessReport) {
                            CLReportData report = null;
                            try {
                                synchronized (queueReport) {
                                    // An empty queue makes the thread wait and then loop back, so
                                    // report stays null on a wake from dispose or a new entry.
                                    if (queueReport.size() <= 0)
                                        queueReport.wait();
                                    else
                                        report = queueReport.poll();
                                }

                                if (report != null) {
                                    // The first post (no report time yet) drains the whole tag
                                    // map; a retry keeps the tags already set.
                                    if (report.getReportTime() == null) {
                                        getTagByFirstLastTime(report);
                                    }
                                    // postReport sets the report time, so a re-queued report later
                                    // skips the tag drain and keeps its tags.
                                    String response = postReport(report);
                                    if (!"".equals(response) && response != null) {
                                        Gout.getInstance().onOff(2, 1);//执行交互
                                        ObjectMapper mapperCLResultData = new ObjectMapper();
                                        // Any exception in this block, such as a reply that does
                                        // not parse, drops the current report; the catch only
                                        // pauses a second.
                                        CLResultData resultData = mapperCLResultData.readValue(response, CLResultData.class);
                                        if (resultData != null) {
                                            // Only alarm type 1 acts, lighting green for the
                                            // reply's alarm time in ms.
                                            switch (resultData.getAlarmType()) {
                                                case 1:
                                                    lightOfGREEN(resultData.getAlarmTime());
                                                    break;
                                            }
                                        }
                                    } else {
                                        Gout.getInstance().onOff(2, 0);//执行交互
                                        // An empty reply clears output 2, waits one cycle and puts
                                        // the same report back at the head so it is retried before
                                        // newer ones.
                                        Thread.sleep(cycle);
                                        synchronized (queueReport) {
                                            queueReport.offerFirst(report);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                try{

                                    Thread.sleep(1000);
                                }catch (Exception e){}
                            }
                        }
                        keepProcessReport = false;
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * @Title: getTagByFirstLastTime
     * @Description: 根据进出的时候来筛选在这段周期的标签
     * @param: @reportData 上报数据
     * @return: void
     */
    private void getTagByFirstLastTime(CLReportData reportData) {
        // Copying and clearing under the lock lets the EPC handler keep filling a fresh map while
        // the copy is filtered.
        HashMap<String, TagRow> hpTagRowCopy = new HashMap<>();

        synchronized (hpTagRow) {
            for (Map.Entry<String, TagRow> entry : hpTagRow.entrySet()) {
                hpTagRowCopy.put(entry.getKey(), entry.getValue());
            }
            hpTagRow.clear();
        }
        if (hpTagRowCopy.size() > 0) {
            ArrayList<String> tags = new ArrayList<>();

            for (Map.Entry<String, TagRow> entry : hpTagRowCopy.entrySet()) {
                // Example: with firstTime 10000 and cycle 2000, a tag read at least validCount
                // times and last seen after 8000 is kept; all others are discarded because the map
                // was already cleared.
                if (entry.getValue().getAllAnt() >= validCount &&
                        entry.getValue().getlLastTime() > (reportData.getFirstTime() - cycle)) {
                    tags.add(entry.getValue().getEpc());
                }
            }
            // When the map was empty, setTags is not called and the report keeps its existing
            // tags.
            reportData.setTags(tags);
        }
    }

    private String postReport(CLReportData reportData) throws IOException {
        String postResult = "";
        if (reportData != null && lsReportUrl != null && lsReportUrl.size() > 0) {
            reportData.setReportTime(new Date());
            // Each non-empty URL is posted in turn and only the last reply is returned.
            for (String urlItem : lsReportUrl) {
                if (urlItem != null && "" != urlItem) {
                    postResult = GxwlWebClient.getInstance().postJsonSyncRtJson(urlItem, reportData, this.reportPostTimeout);
                }
            }
        }
        return postResult;
    }

    public String getDefaultConfigToString() {
        String rt = "";
        try {
            MsgAppGetDWChannelGuard msgAppGetDWChannelGuard = new MsgAppGetDWChannelGuard();
            // onOff 0 here means a saved copy of this template leaves the module off until it is
            // changed to 3.
            msgAppGetDWChannelGuard.setOnOff(0);
            // Cycle and timeout are in seconds; init multiplies them by 1000.
            msgAppGetDWChannelGuard.setCycle(2);
            msgAppGetDWChannelGuard.setTimeout(5);
            msgAppGetDWChannelGuard.setLsUrl("http://192.168.1.68:8080/dw");
            msgAppGetDWChannelGuard.setInGpiIndex(0);
            msgAppGetDWChannelGuard.setOutGpiIndex(1);
            msgAppGetDWChannelGuard.setInOutTimeout(2000);
            msgAppGetDWChannelGuard.setChannelNo("SN666666");

            ObjectMapper mapper = new ObjectMapper();
            rt = mapper.writeValueAsString(msgAppGetDWChannelGuard);
        } catch (Exception ex) {
        }
        return rt;
    }

    private void processGoutEndOf() {
        if (keepRunLight == false) {
            keepRunLight = true;
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    while (keepRunLight) {
                        try {
                            synchronized (endOfLightWait) {
                                // Each notify turns the selected output on, then a timed wait
                                // holds it for endOfWaitTime ms before switching it off; a time of
                                // 0 waits until the next notify.
                                endOfLightWait.wait();
                                if (keepRunLight) {
                                    Gout.getInstance().onOff(endOfLight, 1);
                                    // A notify during this wait cuts the on-period short, and the
                                    // output then held in endOfLight is switched off.
                                    endOfLightWait.wait(endOfWaitTime);
                                    Gout.getInstance().onOff(endOfLight, 0);
                                }
                            }
                        } catch (Exception ex) {
                            try{
                                Thread.sleep(1000);
                            }catch (Exception e){}
                        }
                    }
                }
            });
        }
    }

    private void lightOfGREEN(int lightTime) {
        try {
            // Both fields are set before the notify so the woken light thread reads the new output
            // and time.
            endOfWaitTime = lightTime;
            endOfLight = LIGHT_GREEN_INDEX;
            synchronized (endOfLightWait) {
                endOfLightWait.notify();
            }
        } catch (Exception ex) {
        }
    }

    private void lightOfYELLOW(int lightTime) {
        try {
            endOfWaitTime = lightTime;
            endOfLight = LIGHT_YELLOW_INDEX;
            synchronized (endOfLightWait) {
                endOfLightWait.notify();
            }
        } catch (Exception ex) {
        }
    }

    private void lightOfRED(int lightTime) {
        try {
            endOfWaitTime = lightTime;
            endOfLight = LIGHT_RED_INDEX;
            synchronized (endOfLightWait) {
                endOfLightWait.notify();
            }
        } catch (Exception ex) {
        }
    }

    public void subEvent() {
        // The class lock keeps a subscribe and an unsubscribe from interleaving between the two
        // sources.
        synchronized (BusWzl.class) {
            GxBase.getInstance().subTagEpcLog(hEpcLog);
            Gin.getInstance().subGpiLog(hGpiLog);
        }
    }

    public void unsubEvent() {
        synchronized (BusWzl.class) {
            GxBase.getInstance().unsubTagEpcLog(hEpcLog);
            Gin.getInstance().unsubGpiLog(hGpiLog);
        }
    }

    HandlerGpiLog hGpiLog = new HandlerGpiLog() {
        @Override
        public void log(String readerName, LogGpiInfo msg) {
            try {
                // Only high levels count. Example with inOutInterval 2000: out high at 5000
                // records outTime; in high at 6200 gives 1200, within the limit, so an "out"
                // report spans 5000 to 6200 and both times reset. An in at 8000 instead would give
                // 3000, so no report, and inTime 8000 waits for an out.
                if (msg.getLevel() == GPI_HIGH) {
                    if (msg.getIndex() == inGpiIndex) {
                        inTime = SystemClock.now();
                        if (outTime != 0 && inTime - outTime <= inOutInterval) {
                            //this is out
                            System.out.println("[BusChannelGuard] - [out]");
                            CLReportData reportData = new CLReportData();
                            reportData.setSerialNo(deviceSerial);
                            reportData.setInOrOut("out");
                            reportData.setFirstTime(outTime);
                            reportData.setLastTime(inTime);
                            triggerInOut(reportData);//将此触发加入队列等待处理
                            inTime = 0;
                            outTime = 0;
                        }
                    }
                    if (msg.getIndex() == outGpiIndex) {
                        outTime = SystemClock.now();
                        if (inTime != 0 && outTime - inTime <= inOutInterval) {
                            //This is in
                            System.out.println("[BusChannelGuard] - [in]");
                            CLReportData reportData = new CLReportData();
                            reportData.setSerialNo(deviceSerial);
                            reportData.setInOrOut("in");
                            reportData.setFirstTime(inTime);
                            reportData.setLastTime(outTime);
                            triggerInOut(reportData);//将此触发加入队列等待处理
                            inTime = 0;
                            outTime = 0;
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    };
    /**
     * @Description: 每条epc上报一次的处理逻辑
     */
    HandlerTagEpcLog hEpcLog = new HandlerTagEpcLog() {
        @Override
        public void log(String readerName, LogBaseEpcInfo info) {
            try {
                // Reads are ignored until init sets isWorking and when the result code is not 0; a
                // fresh LogBaseEpcInfo is unpacked from the raw data to get the EPC fields.
                if (info != null && isWorking && info.getResult() == 0) {
                    LogBaseEpcInfo nTag = new LogBaseEpcInfo();
                    nTag.msgData = info.msgData;
                    nTag.ackUnpack(info.cData);
                    synchronized (hpTagRow) {
                        // Once the map holds 100 rows, even tags already in it stop being updated
                        // until the next report drains it.
                        if (hpTagRow.size() <= MAP_ROW_SIZE) {
                            long timeNow = SystemClock.now();
                            // A repeat read raises the tag's count and last-seen time; a first
                            // read stores its data with first and last time set to now.
                            if (hpTagRow.containsKey(nTag.getEpc())) {
                                TagRow tr = hpTagRow.get(nTag.getEpc());
                                tr.setAllAnt(tr.getAllAnt() + 1);
                                tr.setlLastTime(timeNow);
                            } else {
                                TagRow tr = new TagRow();
                                tr.setEpc(nTag.getEpc());
                                tr.setBepc(nTag.getbEpc());
                                tr.setTid(nTag.getTid());
                                tr.setUserdata(nTag.getUserdata());
                                tr.setBuserdata(nTag.getbUser());
                                tr.setlFirstTime(timeNow);
                                tr.setlLastTime(timeNow);
                                hpTagRow.put(nTag.getEpc(), tr);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * @Description: 每条tag日志处理完毕的逻辑
     */
    HandlerTagEpcOver hEpcLogOver = new HandlerTagEpcOver() {
        // Receives the end of each tag log batch and takes no action.
        @Override
        public void log(String readerName, LogBaseEpcOver info) {
        }
    };
}
