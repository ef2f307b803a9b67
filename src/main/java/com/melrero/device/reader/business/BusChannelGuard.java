/*
 * Turns pairs of GPI edges into "in" or "out" passage reports, attaches the tags read and a
 * temperature reading to each, posts it as JSON to the configured URL, and lights a GPO lamp
 * chosen by the server's reply. Two GPI lines are watched: whichever goes high first, followed
 * within inOutInterval by the other, gives the direction. Tag reads collect in hpTagRow, which
 * each report drains. One worker thread sends reports from queueReport and retries failures first;
 * a second lights one lamp per notify. Nothing runs until init succeeds, and dispose stops both
 * workers and unsubscribes.
 */
package com.melrero.device.reader.business;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.business.channelguard.CLReportData;
import com.melrero.device.reader.business.channelguard.CLResultData;
import com.melrero.device.reader.business.channelguard.TemperatureManager;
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
 * @Description: 通道管理器
 */
public class BusChannelGuard {

    /**
     * Lazily created shared instance; the constructor is public, so callers can still build other
     * instances.
     */
    private static BusChannelGuard instance = null;

    /**
     * The second null check inside the class lock keeps two racing first callers from both
     * constructing an instance.
     */
    public static BusChannelGuard getInstance() {
        if (instance == null)
            synchronized (BusChannelGuard.class) {
                if (instance == null) instance = new BusChannelGuard();
            }
        return instance;
    }

    /**
     * Only builds the handlers; none is registered until init calls subEvent.
     */
    public BusChannelGuard() {
        hGpiLog = new HandlerGpiLog() {
            @Override
            public void log(String readerName, LogGpiInfo msg) {
                try {
                    // Only rising levels count; low levels on either line are ignored.
                    if (msg.getLevel() == GPI_HIGH) {
                        //in
                        if (msg.getIndex() == inGpiIndex) {
                            // If the out line fired first and recently, the passage is "out".
                            // Example: out high at 10000, in high at 11500, interval 2000: 1500 <=
                            // 2000, so an "out" report spans 10000 to 11500.
                            inTime = SystemClock.now();

                            if (outTime != 0 && inTime - outTime <= inOutInterval) {
                                System.out.println("[BusChannelGuard] - [out]");
                                CLReportData reportData = new CLReportData();
                                reportData.setSerialNo(deviceSerial);
                                reportData.setInOrOut("out");
                                reportData.setFirstTime(outTime);
                                reportData.setLastTime(inTime);
                                triggerInOut(reportData);

                                // Both times reset so the next edge starts a new pair instead of
                                // matching one already used.
                                inTime = 0;
                                outTime = 0;
                            }
                        }
                        //out
                        if (msg.getIndex() == outGpiIndex) {
                            // Mirror of the in-line case: in first, then out within the interval,
                            // gives an "in" report.
                            outTime = SystemClock.now();

                            if (inTime != 0 && outTime - inTime <= inOutInterval) {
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
                } catch (Exception ex) {
                }
            }
        };

        hEpcLog = new HandlerTagEpcLog() {
            @Override
            public void log(String readerName, LogBaseEpcInfo info) {
                try {
                    // While the guard is not working, reads are dropped rather than stored.
                    if (info == null || !isWorking) return;
                    if (info.getResult() == 0) {
                        // Re-parses the raw frame into a new object, so the stored fields come
                        // from cData and not from the caller's instance.
                        LogBaseEpcInfo nTag = new LogBaseEpcInfo();
                        nTag.msgData = info.msgData;
                        nTag.ackUnpack(info.cData);

                        synchronized (hpTagRow) {
                            // The check runs before the key lookup, so once the map holds 100
                            // entries every read, even of a known tag, is dropped until a report
                            // drains it.
                            if (hpTagRow.size() > MAP_ROW_SIZE) return;
                            long timeNow = SystemClock.now();
                            // A repeat read adds one to the count and moves the last-seen time
                            // forward; the first-seen time stays.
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
                } catch (Exception ex) {
                }
            }
        };

        // No-op handler for end-of-inventory events; subEvent never registers it.
        hEpcLogOver = new HandlerTagEpcOver() {
            @Override
            public void log(String readerName, LogBaseEpcOver info) {
            }
        };
    }

    /**
     * Reads the JSON from the "DwChannelGuard" setting and starts only when onOff is 1. A missing
     * setting or bad JSON ends in the empty catch and leaves the guard off.
     */
    public void init() {
        try {
            ObjectMapper mapperGetDWChannelGuard = new ObjectMapper();
            String strDWChannelGuard = Settings.getUseSettingItem("DwChannelGuard").Value;
            if (strDWChannelGuard == null || strDWChannelGuard == "") return;

            MsgAppGetDWChannelGuard msgAppGetDWChannelGuard = mapperGetDWChannelGuard.readValue(strDWChannelGuard, MsgAppGetDWChannelGuard.class);
            if (msgAppGetDWChannelGuard.getOnOff() == 1) {
                inGpiIndex = msgAppGetDWChannelGuard.getInGpiIndex();
                outGpiIndex = msgAppGetDWChannelGuard.getOutGpiIndex();
                inOutInterval = msgAppGetDWChannelGuard.getInOutTimeout();
                deviceSerial = msgAppGetDWChannelGuard.getChannelNo();
                // The list holds exactly one entry, so set(0) replaces the default target.
                lsReportUrl.set(0, msgAppGetDWChannelGuard.getLsUrl());
                // Configured in seconds, e.g. 2 becomes 2000 ms.
                cycle = msgAppGetDWChannelGuard.getCycle() * 1000;// s→ms

                // Handlers are registered before isWorking becomes true, so tag reads arriving in
                // between are ignored.
                subEvent();
                processReport();
                processGoutEndOf();
                TemperatureManager.getInstance().delayOpen();

                isWorking = true;
                GxwlLog.i("[BusChannelGuard] ======== Init success. ======== ");
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Stops everything and starts again from the current settings; dispose's sleep gives the old
     * workers time to see their cleared flags.
     */
    public void reInit() {
        try {
            this.dispose();
            this.init();
        } catch (Exception ex) {
        }
    }

    /**
     * Clears each loop flag before notifying, so a worker woken from its wait sees the flag false
     * and leaves its loop.
     */
    public void dispose() {
        try {
            isWorking = false;
            this.unsubEvent();
            TemperatureManager.getInstance().close();

            keepProcessReport = false;
            synchronized (queueReport) {
                queueReport.notify();
            }

            keepRunLight = false;
            synchronized (endOfLightWait) {
                endOfLightWait.notify();
            }
            // Gives the woken workers a short time to finish their current pass.
            Thread.sleep(200);
        } catch (Exception ex) {
        }
    }

    /*数据*/
    private static final int MAP_ROW_SIZE = 99;//最大存储数量
    private final int GPI_HIGH = 1;//高电平
    private final int GPI_LOW = 0;//低电平
    public static final int LIGHT_GREEN_INDEX = 1;//GPO灯-绿灯-打开
    private static final int LIGHT_YELLOW_INDEX = 2;//GPO灯-黄灯-打开
    private static final int LIGHT_RED_INDEX = 3;//GPO灯-红灯-打开
    /**
     * triggerInOut discards new reports while this many are pending.
     */
    private static final long QUEUE_MAX = 9999;//队列最大容量

    /*静态变量*/
    private static long inTime = 0;//进入时间
    /**
     * Zero means no pending edge. inTime, outTime and inOutInterval are static, so every instance
     * shares them.
     */
    private static long outTime = 0;//离开时间
    private static long inOutInterval = 2000;//ms，进出判定间隔

    /*地址*/
    private List<String> lsReportUrl = new ArrayList<String>() {{
        // Default target, used until init replaces it from the settings.
        add("http://192.168.1.2:8080/");
    }};

    /*参数*/
    private int inGpiIndex = 0;
    private int outGpiIndex = 1;
    private String deviceSerial = "";
    /**
     * Also the pause before a failed report is retried.
     */
    private int reportPostTimeout = 1000;//ms
    private boolean isWorking = false;//工作状态
    /**
     * A tag counts for a report only if its last read came later than the report's first time
     * minus this value.
     */
    private int cycle = 2000;// 进离间隔时间判定标签是否出现，单位：毫秒
    /**
     * Minimum read count for a tag to be reported; init never changes it, so any tag read once
     * qualifies.
     */
    private int validCount = 1;//达标收数

    /*锁*/
    private int checkWorkingTimeInterval = 2000;
    private Object lockCheckWorkingTime = new Object();

    /*事件*/
    HandlerGpiLog hGpiLog;
    HandlerTagEpcLog hEpcLog;
    HandlerTagEpcOver hEpcLogOver;

    /*队列*/
    private HashMap<String, TagRow> hpTagRow = new HashMap<String, TagRow>();
    /**
     * Also the monitor that hands reports to the worker thread.
     */
    private LinkedList<CLReportData> queueReport = new LinkedList<>();
    private boolean keepProcessReport = false;//队列开关
    private boolean keepRunLight = false;//灯开关

    /*灯*/
    private Object endOfLightWait = new Object();//灯等待锁
    /**
     * endOfLight and endOfWaitTime are written by the lightOf methods before they notify, and read
     * by the light worker after it wakes.
     */
    private int endOfLight = LIGHT_GREEN_INDEX;//灯序号，默认绿灯
    private int endOfWaitTime = 3000;//灯等待时间ms

    /**
     * Appends the report and wakes the report worker; reports arriving while 9999 are pending are
     * lost.
     */
    private void triggerInOut(CLReportData reportData) {
        try {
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
     * Starts a worker only if none is running and drops any reports left from before. Each pass
     * takes one report, fills in tags and temperature once, posts it, and on a reply drives GPO 1
     * low and lights a lamp. On no reply it drives GPO 1 high, waits, and puts the report back at
     * the head, so it is retried before newer reports.
     */
    private void processReport() {
        try {
            if (!keepProcessReport) {
                keepProcessReport = true;
                queueReport.clear();
                ThreadPoolUtils.run(new Runnable() {
                    @Override
                    public void run() {
                        while (keepProcessReport) {
                            CLReportData report = null;
                            try {
                                synchronized (queueReport) {
                                    // After a wake the report is still null, and the continue
                                    // re-checks keepProcessReport; this lets dispose stop the
                                    // worker.
                                    if (queueReport.size() <= 0)
                                        queueReport.wait();
                                    else
                                        report = queueReport.poll();
                                }
                                if (report == null) continue;

                                // Tags and temperature are taken before the first post only (no
                                // report time yet), so a retried report keeps its own.
                                if (report.getReportTime() == null) {
                                    getTagByFirstLastTime(report);
                                    getDegreeCentigrade(report);
                                }

                                String response = postReport(report);
                                // A null or empty reply is treated as offline; any text is parsed
                                // as CLResultData.
                                if (!"".equals(response) && response != null) {
                                    //在线
                                    Gout.getInstance().onOff(1, 0);

                                    ObjectMapper mapperCLResultData = new ObjectMapper();
                                    CLResultData resultData = mapperCLResultData.readValue(response, CLResultData.class);

                                    if (resultData != null) {
                                        // Alarm types 1 and 4 light green, 2 and 3 red, 5 yellow,
                                        // and any other type lights nothing. alarmTime is how long
                                        // the lamp stays on in ms.
                                        switch (resultData.getAlarmType()) {
                                            case 1:
                                                lightOfGREEN(resultData.getAlarmTime());
                                                break;
                                            case 2:
                                                lightOfRED(resultData.getAlarmTime());
                                                break;
                                            case 3:
                                                lightOfRED(resultData.getAlarmTime());
                                                break;
                                            case 4:
                                                lightOfGREEN(resultData.getAlarmTime());
                                                break;
                                            case 5:
                                                lightOfYELLOW(resultData.getAlarmTime());
                                                break;
                                        }
                                    }
                                } else {
                                    //离线
                                    Gout.getInstance().onOff(1, 1);
                                    // Waits before retrying; offerFirst keeps the failed report
                                    // ahead of newer ones.
                                    Thread.sleep(reportPostTimeout);
                                    synchronized (queueReport) {
                                        queueReport.offerFirst(report);
                                    }
                                }
                            } catch (Exception exx) {
                                try {
                                    // On an error, such as a reply that fails to parse, the worker
                                    // pauses one second; the report taken in this pass is not put
                                    // back.
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                }
                            }
                        }
                        // Clears the flag so a later processReport can start a new worker.
                        keepProcessReport = false;
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Copies and clears the map under its lock, so the tag handler is blocked only briefly and the
     * next report starts empty. Filter example: firstTime 50000, cycle 2000 keeps tags last read
     * after 48000. If no tags were stored, tags are left unset on the report.
     */
    private void getTagByFirstLastTime(CLReportData reportData) {
        HashMap<String, TagRow> hpTagRowCopy = new HashMap<String, TagRow>();

        synchronized (hpTagRow) {
            for (Map.Entry<String, TagRow> entry : hpTagRow.entrySet()) {
                hpTagRowCopy.put(entry.getKey(), entry.getValue());
            }
            hpTagRow.clear();
        }

        if (hpTagRowCopy.size() > 0) {
            ArrayList<String> tags = new ArrayList<String>();
            for (Map.Entry<String, TagRow> entry : hpTagRowCopy.entrySet()) {
                if (entry.getValue().getAllAnt() >= validCount && entry.getValue().getlLastTime() > (reportData.getFirstTime() - cycle))
                    tags.add(entry.getValue().getEpc());
            }

            reportData.setTags(tags);
        }

    }

    private void getDegreeCentigrade(CLReportData reportData) {
        // The retry count of 15 is passed to the temperature reader as given.
        reportData.setT(TemperatureManager.getInstance().getThermometerRetry(15));
    }

    /**
     * Stamping reportTime marks the report as already filled, so retries skip the tag and
     * temperature steps. Each non-empty URL is posted in turn, but only the last post's reply is
     * returned. A null report or an empty URL list returns "" without posting.
     */
    private String postReport(CLReportData reportData) throws IOException {
        String postResult = "";
        if (reportData == null || (lsReportUrl == null || lsReportUrl.size() <= 0)) return postResult;
        reportData.setReportTime(new Date());
        for (String urlItem : lsReportUrl) {
            if (urlItem != null && "" != urlItem) {
                postResult = GxwlWebClient.getInstance().postJsonSyncRtJson(
                        urlItem
                        , reportData
                        , reportPostTimeout);
            }
        }

        return postResult;
    }

    /**
     * Builds the default configuration, with the guard off and a 2 s cycle, as JSON; a
     * serialization error returns "".
     */
    public String getDefaultConfigToString() {
        String rt = "";
        try {
            MsgAppGetDWChannelGuard msgAppGetDWChannelGuard = new MsgAppGetDWChannelGuard();
            msgAppGetDWChannelGuard.setOnOff(0);
            msgAppGetDWChannelGuard.setCycle(2);//s
            msgAppGetDWChannelGuard.setTimeout(5);
            msgAppGetDWChannelGuard.setLsUrl("http://192.168.1.68:8080/dw");
            msgAppGetDWChannelGuard.setInGpiIndex(0);
            msgAppGetDWChannelGuard.setOutGpiIndex(1);
            msgAppGetDWChannelGuard.setInOutTimeout(2000);//ms
            msgAppGetDWChannelGuard.setChannelNo("SN666666");

            ObjectMapper mapper = new ObjectMapper();
            rt = mapper.writeValueAsString(msgAppGetDWChannelGuard);
        } catch (Exception ex) {
        }
        return rt;
    }

    /**
     * Starts one worker that sleeps until notified, lights endOfLight for endOfWaitTime ms, then
     * switches it off. A notify that arrives while the worker is not waiting is lost.
     */
    private void processGoutEndOf() {
        if (!keepRunLight) {
            keepRunLight = true;
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    while (keepRunLight) {
                        try {
                            synchronized (endOfLightWait) {
                                endOfLightWait.wait();
                                if (keepRunLight) {
                                    // The light that was lit is the one switched off, whatever
                                    // a notify during the wait chose next.
                                    int light = endOfLight;
                                    Gout.getInstance().onOff(light, 1);
                                    // A notify during this timed wait ends the lit period early.
                                    endOfLightWait.wait(endOfWaitTime);
                                    Gout.getInstance().onOff(light, 0);
                                }
                            }
                        } catch (Exception e) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception exx) {
                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * Sets the duration and the lamp before notifying, because the worker reads both right after
     * it wakes; the yellow and red methods differ only in the lamp index.
     */
    private void lightOfGREEN(int lightTime) {
        try {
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

    /**
     * Registers the tag-read and GPI handlers under the class lock; unsubEvent removes the same
     * two.
     */
    public void subEvent() {
        synchronized (BusChannelGuard.class) {
            //读写器事件
            GxBase.getInstance().subTagEpcLog(hEpcLog);
            //GpiIn - 事件
            Gin.getInstance().subGpiLog(hGpiLog);
        }
    }

    public void unsubEvent() {
        synchronized (BusChannelGuard.class) {
            //读写器事件
            GxBase.getInstance().unsubTagEpcLog(hEpcLog);
            //GpiIn - 事件
            Gin.getInstance().unsubGpiLog(hGpiLog);
        }
    }
}
