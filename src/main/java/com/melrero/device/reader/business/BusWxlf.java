/*
 * Turns two GPI inputs into in/out passage events for one channel, gathers the tag EPCs read
 * around each passage, posts a report to the configured URL and briefly lights an output chosen
 * from the reply. init reads a JSON setting and, only when its onOff is 3, subscribes the GPI and
 * EPC handlers and starts two pool workers: one drains queueReport, the other switches lights. The
 * GPI handler pairs edges through the static inTime and outTime and queues a CLReportData. The
 * report worker empties hpTagRow into the report, posts it, and on an alarm reply sets endOfLight
 * and endOfWaitTime and notifies endOfLightWait for the light worker.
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

public class BusWxlf {

    public static final int LIGHT_GREEN_INDEX = 1;

    /**
     * The size check runs before insert, so the map holds at most 100 EPCs; once it is full,
     * repeat reads of known tags stop updating as well.
     */
    private static final int MAP_ROW_SIZE = 99;
    /**
     * Reports beyond this many queued entries are dropped rather than queued.
     */
    private static final long QUEUE_MAX = 9999;

    private static BusWxlf instance;

    /**
     * Creates the shared instance lazily under a class lock, checking null again inside the lock
     * so two callers don't both construct it.
     */
    public static BusWxlf getInstance() {
        if (BusWxlf.instance == null) {
            synchronized (BusWxlf.class) {
                if (BusWxlf.instance == null) {
                    BusWxlf.instance = new BusWxlf();
                }
            }
        }
        return BusWxlf.instance;
    }

    /**
     * Time of the latest high edge on each GPI, or 0 while no edge waits for its partner; both
     * reset to 0 after a report.
     */
    private static long inTime = 0;
    private static long outTime = 0;
    /**
     * Maximum gap in milliseconds between the two edges for them to count as one passage.
     */
    private static long inOutInterval = 2000;

    /**
     * Holds one entry, which init overwrites with the configured URL.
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
     * Milliseconds; the retry delay after a failed post and the look-back before a passage when
     * choosing tags.
     */
    private int cycle = 2000;
    /**
     * A tag needs at least this allAnt count to be reported.
     */
    private int validCount = 1;
    private int checkWorkingTimeInterval = 2000;

    private Object lockCheckWorkingTime = new Object();

    /**
     * EPC to TagRow of tags seen since the last report; guarded by its own monitor because reader
     * callbacks and the report worker both touch it.
     */
    private HashMap<String, TagRow> hpTagRow = new HashMap<>();
    /**
     * Also the monitor the report worker waits on for new reports.
     */
    private LinkedList<CLReportData> queueReport = new LinkedList<>();
    private boolean keepProcessReport = false;

    private boolean keepRunLight = false;
    private Object endOfLightWait = new Object();
    /**
     * Light index and on-time in milliseconds, written before notifying endOfLightWait and read by
     * the light worker.
     */
    private int endOfLight = LIGHT_GREEN_INDEX;
    private int endOfWaitTime = 3000;

    private static final int LIGHT_YELLOW_INDEX = 2;
    private static final int LIGHT_RED_INDEX = 3;

    public BusWxlf() {
        this.hGpiLog = new HandlerGpiLog() {
            @Override
            public void log(String readerName, LogGpiInfo msg) {
                try {
                    // Only high edges count; the in edge first then the out edge makes an "in"
                    // passage, the reverse makes "out".
                    if (msg.getLevel() == GPI_HIGH) {
                        if (msg.getIndex() == inGpiIndex) {
                            inTime = SystemClock.now();
                            if (outTime != 0) {
                                // With a 2000 ms interval, out at 12500 then in at 13000 gives a
                                // gap of 500, so an "out" report spans 12500 to 13000; a gap over
                                // 2000 just leaves the new time waiting for a later partner.
                                if ((inTime - outTime) <= inOutInterval) {
                                    // out
                                    System.out.println("[BusChannelGuard] - [out]");

                                    CLReportData reportData = new CLReportData();
                                    reportData.setSerialNo(deviceSerial);
                                    reportData.setInOrOut("out");
                                    reportData.setFirstTime(outTime);
                                    reportData.setLastTime(inTime);

                                    triggerInOut(reportData);

                                    // Clearing both stops one edge from being paired into a second
                                    // report.
                                    inTime = 0;
                                    outTime = 0;
                                }
                            }
                        }
                        if (msg.getIndex() == outGpiIndex) {
                            outTime = SystemClock.now();
                            if (inTime != 0) {
                                // With a 2000 ms interval, in at 10000 then out at 11500 gives a
                                // gap of 1500, so an "in" report spans 10000 to 11500.
                                if ((outTime - inTime) <= inOutInterval) {
                                    // in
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
                } catch (Exception e) {
                }
            }
        };

        this.hEpcLog = new HandlerTagEpcLog() {
            @Override
            public void log(String readerName, LogBaseEpcInfo info) {
                try {
                    if (info != null) {
                        // Reads are ignored until init has finished and after dispose, and only a
                        // zero result is counted.
                        if (isWorking) {
                            if (info.getResult() == 0) {
                                // Unpacks the raw data into a fresh object before reading its EPC,
                                // TID and user fields.
                                LogBaseEpcInfo nTag = new LogBaseEpcInfo();
                                nTag.msgData = info.msgData;
                                nTag.ackUnpack(info.cData);

                                synchronized (hpTagRow) {
                                    if (hpTagRow.size() <= MAP_ROW_SIZE) {
                                        long timeNow = SystemClock.now();
                                        // A repeat read raises the count and moves the last-seen
                                        // time; a first read records both first and last time as
                                        // now.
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
                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        this.hEpcLogOver = new HandlerTagEpcOver() {
            @Override
            public void log(String readerName, LogBaseEpcOver info) {
            }
        };
    }

    HandlerGpiLog hGpiLog;
    HandlerTagEpcLog hEpcLog;
    HandlerTagEpcOver hEpcLogOver;

    /**
     * Any parse or settings error is swallowed, leaving the guard inactive; the setting's cycle
     * and timeout are in seconds, so cycle 2 becomes 2000 ms.
     */
    public void init() {
        try {
            ObjectMapper mapperGetDWChannelGuard = new ObjectMapper();
            String strDWChannelGuard = Settings.getUseSettingItem("DwChannelGuard").Value;
            if (strDWChannelGuard != null && "" != strDWChannelGuard) {
                MsgAppGetDWChannelGuard msgAppGetDWChannelGuard = mapperGetDWChannelGuard
                        .readValue(strDWChannelGuard, MsgAppGetDWChannelGuard.class);

                if (msgAppGetDWChannelGuard.getOnOff() == 3) {
                    inGpiIndex = msgAppGetDWChannelGuard.getInGpiIndex();
                    outGpiIndex = msgAppGetDWChannelGuard.getOutGpiIndex();
                    inOutInterval = msgAppGetDWChannelGuard.getInOutTimeout();

                    deviceSerial = msgAppGetDWChannelGuard.getChannelNo();
                    lsReportUrl.set(0, msgAppGetDWChannelGuard.getLsUrl());

                    cycle = msgAppGetDWChannelGuard.getCycle() * 1000;

                    reportPostTimeout = msgAppGetDWChannelGuard.getTimeout() * 1000;

                    // Handlers are subscribed and workers started before isWorking is set, so EPC
                    // collection begins only once everything is running.
                    subEvent();
                    processReport();
                    processGoutEndOf();
                    isWorking = true;

                    GxwlLog.i("[BusWxlf] ======== Init success. ======== ");
                }
            }
        } catch (Exception ex) {
        }
    }

    public void reInit() {
        try {
            // dispose must run first so the old workers see their flags cleared and exit before
            // init starts new ones.
            dispose();
            init();
        } catch (Exception e) {

        }
    }

    public void dispose() {
        try {
            // Each flag is cleared before its monitor is notified, so a waiting worker wakes, sees
            // false and leaves its loop.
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
            // Gives the woken workers time to leave their loops.
            Thread.sleep(200);
        } catch (Exception ex) {
        }
    }

    private void triggerInOut(CLReportData reportData) {
        try {
            if (queueReport.size() < QUEUE_MAX) {
                synchronized (queueReport) {
                    queueReport.offer(reportData);
                    queueReport.notify();
                }
            }
        } catch (Exception e) {
        }
    }

    private void processReport() {
        try {
            // The flag keeps a second report worker from starting while one runs; reports left
            // from an earlier run are discarded.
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
                                    // After a wake the loop goes round again and re-checks the
                                    // queue and the running flag instead of polling at once.
                                    if (queueReport.size() <= 0) {
                                        queueReport.wait();
                                    } else {
                                        report = queueReport.poll();
                                    }
                                }

                                if (report != null) {
                                    // Tags are taken before the first post only (no report time
                                    // yet), so a retried report keeps its own.
                                    if (report.getReportTime() == null) {
                                        getTagByFirstLastTime(report);
                                    }
                                    // A null or empty response counts as a failed post.
                                    String response = postReport(report);
                                    if (!"".equals(response) && response != null) {
                                        Gout.getInstance().onOff(2, 1);
                                        ObjectMapper mapperCLResultData = new ObjectMapper();
                                        CLResultData resultData = mapperCLResultData.readValue(response,
                                                CLResultData.class);

                                        if (resultData != null) {
                                            // Alarm type 1 lights green and 3 lights red for the
                                            // returned time; other types light nothing.
                                            switch (resultData.getAlarmType()) {
                                                case 1:
                                                    lightOfGREEN(resultData.getAlarmTime());
                                                    break;
                                                case 3:
                                                    lightOfRED(resultData.getAlarmTime());
                                                    break;
                                            }
                                        }
                                    } else {
                                        // Post failed: wait one cycle and put the report back for a retry
                                        Gout.getInstance().onOff(2, 0);
                                        Thread.sleep(cycle);

                                        synchronized (queueReport) {
                                            // Putting the report back at the head keeps reports in
                                            // order, and it keeps the report time set by the
                                            // failed post.
                                            queueReport.offerFirst(report);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A report taken when an exception occurs, such as an unreadable
                                // reply, is not queued again.
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception ex) {
                                }
                            }
                        }
                        keepProcessReport = false;
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Takes every tag collected so far out of the shared map and keeps those read often enough and
     * seen recently enough; tags are copied under the lock and filtered outside it so reader
     * callbacks are blocked only briefly.
     */
    private void getTagByFirstLastTime(CLReportData reportData) {
        HashMap<String, TagRow> hpTagRowCopy = new HashMap<>();
        synchronized (hpTagRow) {
            for (Map.Entry<String, TagRow> entry : hpTagRow.entrySet()) {
                hpTagRowCopy.put(entry.getKey(), entry.getValue());
            }
            // Clearing here means each tag read goes to at most one report.
            hpTagRow.clear();
        }
        if (hpTagRowCopy.size() > 0) {
            ArrayList<String> tags = new ArrayList<>();
            for (Map.Entry<String, TagRow> entry : hpTagRowCopy.entrySet()) {
                if (entry.getValue().getAllAnt() >= validCount) {
                    // With cycle 2000 and a first time of 10000, a tag last seen after 8000 is
                    // kept.
                    if (entry.getValue().getlLastTime() > (reportData.getFirstTime() - cycle)) {
                        tags.add(entry.getValue().getEpc());
                    }
                }
            }
            // If no tags were collected, setTags is not called for this report.
            reportData.setTags(tags);
        }
    }

    /**
     * Stamps the report, then posts it to each non-empty URL in turn with the timeout in
     * milliseconds; the result is the response of the last URL posted to, or an empty string if
     * none was.
     */
    private String postReport(CLReportData reportData) throws IOException {
        String postResult = "";
        if (reportData != null && (lsReportUrl != null && lsReportUrl.size() > 0)) {
            reportData.setReportTime(new Date());

            for (String urlItem : lsReportUrl) {
                if (urlItem != null && "" != urlItem) {
                    postResult = GxwlWebClient.getInstance().postJsonSyncRtJson(urlItem,
                            reportData, reportPostTimeout);
                }
            }
        }

        return postResult;
    }

    /**
     * Builds the default setting as JSON; its onOff of 0 means init would not start the guard with
     * these values, and its cycle and timeout are seconds.
     */
    public String getDefaultConfigToString() {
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
            rt = mapper.writeValueAsString(msgAppGetDWChannelGuard);
        } catch (Exception e) {
        }
        return rt;
    }

    /**
     * Starts at most one light worker, which sleeps until a light request is notified and then
     * lights that output for endOfWaitTime.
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
                                // A notify sent while the worker is not waiting here is not
                                // remembered, so that request lights nothing.
                                endOfLightWait.wait();

                                if (keepRunLight) {
                                    // The light that was lit is the one switched off, whatever
                                    // a notify during the wait chose next.
                                    int light = endOfLight;
                                    Gout.getInstance().onOff(light, 1);
                                    // The on-time ends early if another notify arrives; a time of
                                    // 0 keeps the light on until the next notify.
                                    endOfLightWait.wait(endOfWaitTime);
                                    Gout.getInstance().onOff(light, 0);
                                }
                            }
                        } catch (Exception e) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The fields are set before the notify so the woken worker reads the new light and time; the
     * yellow and red variants work the same way.
     */
    private void lightOfGREEN(int lightTime) {
        try {
            endOfWaitTime = lightTime;
            endOfLight = LIGHT_GREEN_INDEX;

            synchronized (endOfLightWait) {
                endOfLightWait.notify();
            }
        } catch (Exception e) {
        }
    }

    private void lightOfYELLOW(int lightTime) {
        try {
            endOfWaitTime = lightTime;
            endOfLight = LIGHT_YELLOW_INDEX;

            synchronized (endOfLightWait) {
                endOfLightWait.notify();
            }
        } catch (Exception e) {
        }
    }

    private void lightOfRED(int lightTime) {
        try {
            endOfWaitTime = lightTime;
            endOfLight = LIGHT_RED_INDEX;

            synchronized (endOfLightWait) {
                endOfLightWait.notify();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The same handler objects must be passed to unsubEvent, so these fields must not be replaced
     * while subscribed.
     */
    public void subEvent() {
        synchronized (BusWxlf_bak.class) {
            GxBase.getInstance().subTagEpcLog(hEpcLog);
            Gin.getInstance().subGpiLog(hGpiLog);
        }
    }

    /**
     * Removes both handlers so no further edges or reads reach this instance.
     */
    public void unsubEvent() {
        synchronized (BusWxlf_bak.class) {
            GxBase.getInstance().unsubTagEpcLog(hEpcLog);
            Gin.getInstance().unsubGpiLog(hGpiLog);
        }
    }

}
