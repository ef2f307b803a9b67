/*
 * Gathers RFID tag reads into two maps and posts the qualifying tags as JSON to configured report
 * URLs, with the timing driven by GPI input levels. init() reads the "Jszy" setting, subscribes
 * hEpcLog and hGpiLog, and starts two pool workers that share the maps, locks and flags with those
 * handlers. In the tray cycle, GPI 0 going high starts collection and going low ends it. EPCs
 * starting "91" of length 32 or 24, read on antennas other than 5, are filtered by judgeLegalTags
 * and sent to "SmokeTag". In the stack cycle, 12-character EPCs from antenna 5 are judged by
 * judgeStackTags every stackJudgeTime ms, or sooner when GPI 1 goes high, and sent to "StackTag".
 */
package com.melrero.device.reader.business;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.ReaderDevice;
import com.melrero.device.reader.business.jszy.JszyTagItem;
import com.melrero.device.reader.business.jszy.SmokeTagData;
import com.melrero.device.reader.business.jszy.StackTagData;
import com.melrero.device.reader.dal.GxChannelManager;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.dal.base.HandlerGpiLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcOver;
import com.melrero.device.reader.entity.TagRow;
import com.melrero.device.reader.gpio.Gin;
import com.melrero.device.reader.gpio.LogGpiInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetJszy;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;
import com.melrero.device.reader.web.client.GxwlWebClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 定制开发接口：烟箱标签与垛位标签上报.
 */
public class BusJSZY {

    /**
     * Shared instance handed out by getInstance(); the constructor is public, so other instances
     * can still be made directly.
     */
    private static BusJSZY instance;

    /**
     * Double-checked locking: the unlocked null test skips the monitor once the instance exists,
     * and the second test inside the lock keeps two racing callers from both constructing one.
     */
    public static BusJSZY getInstance() {
        if (instance == null) {
            synchronized (BusJSZY.class) {
                if (instance == null) {
                    instance = new BusJSZY();
                }
            }
        }
        return instance;
    }

    /**
     * Accepted lengths of a smoke-tag EPC string; any other length is ignored by hEpcLog.
     */
    private static final int SMOKE_TAG_EPC_LEN = 32;
    private static final int SMOKE_TAG_EPC_LEN_1 = 24;

    /**
     * EPC length that marks a stack tag; on antenna 5 it is required, and on other antennas it
     * excludes the read from the smoke map.
     */
    private static final int STACK_TAG_DATA_LEN = 12;

    private static final int STACK_ANT_INDEX = 5;

    /**
     * Last level reported for GPI inputs 0 to 3; -1 means no event has arrived yet, so the value
     * is neither GPI_HIGH nor GPI_LOW.
     */
    private int firstGpiStatus = -1;
    private int secondGpiStatus = -1;
    private int thirdGpiStatus = -1;
    private int fourthGpiStatus = -1;

    private final int GPI_HIGH = 1;
    private final int GPI_LOW = 0;

    /**
     * Cleared by dispose() so both worker loops end after their next wake-up.
     */
    private boolean keepRun = false;
    // Counts inits; a worker runs only while the count it started with is the latest.
    private int runCount = 0;

    private String deviceSerial = ReaderDevice.DEVICE_SERIAL;

    /**
     * Monitors used only for wait/notify between the GPI handler and the two workers, not to guard
     * data.
     */
    private Object lockTrayStart = new Object();
    private Object lockPositionStart = new Object();
    private Object lockTrayOver = new Object();

    /**
     * Gates smoke-tag collection in hEpcLog: set true on tray start and false on GPI 0 low.
     */
    private boolean isWorking = false;

    /**
     * Per-request HTTP timeout in milliseconds; init() derives it from a value in seconds.
     */
    private int reportPostTimeout = 1000;


    /**
     * Minimum number of reads (TagRow allAnt) a tag needs before either judge method reports it.
     */
    private int validCount = 5;

    /**
     * Keyed by EPC string; each map is cleared by its worker at the start of a cycle and filled by
     * hEpcLog, always under the map's own monitor.
     */
    private HashMap<String, TagRow> hpTagRow = new HashMap<>();
    private HashMap<String, TagRow> hpAnt5TagRow = new HashMap<>();

    /**
     * Cap checked before each insert or update: with 2000 entries one more is still added, and
     * past that the map is frozen, so even known tags stop being counted.
     */
    private static final int MAP_ROW_SIZE = 2000;

    /**
     * Tolerances in ms: a smoke tag's first read must fall within startJudgeTime of tray start and
     * its last read within overJudgeTime of tray over.
     */
    private int startJudgeTime = 10 * 1000;
    private int overJudgeTime = 10 * 1000;

    private int stackJudgeTime = 5 * 1000;

    /**
     * Base URLs to post to; "SmokeTag" or "StackTag" is appended directly, so each entry needs its
     * trailing slash.
     */
    private List<String> lsReportUrl = new ArrayList(){
        {
            add("http://192.168.1.2:8080/");
        }
    };

    public BusJSZY() {
    }


    //region Public

    public void reInit() {
        // Stops the current workers and subscriptions before starting fresh ones from the stored
        // settings.
        try {
            dispose();
            init();
        } catch (Exception ex) {
        }
    }

    public void dispose() {
        try {
            // Clearing the flag before the notifies ensures every woken worker sees keepRun false
            // and leaves its loop.
            keepRun = false;
            synchronized (lockTrayStart) {
                lockTrayStart.notify();
            }
            synchronized (lockTrayOver) {
                lockTrayOver.notify();
            }
            synchronized (lockPositionStart) {
                lockPositionStart.notify();
            }
            unsubEvent();
            // Gives the woken workers a moment to observe the cleared flag before a following
            // init() sets it again.
            Thread.sleep(200);
        } catch (Exception ex) {
        }
    }

    public void init() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // An empty or null setting keeps the field defaults and still starts collection; a
            // setting that fails to parse throws to the catch, so nothing is subscribed or
            // started.
            String strJszy = Settings.getUseSettingItem("Jszy").Value;
            if (null != strJszy && !"".equals(strJszy)) {
                MsgAppGetJszy msgAppGetJszy = mapper.readValue(strJszy, MsgAppGetJszy.class);
                int onOff = msgAppGetJszy.getOnOff();
                // Any value other than 1 leaves the feature off, with no handlers subscribed and
                // no workers started.
                if (onOff != 1) {
                    return;
                }

                startJudgeTime = msgAppGetJszy.getStartTime();
                overJudgeTime = msgAppGetJszy.getOverTime();
                stackJudgeTime = msgAppGetJszy.getStackTime();

                // The setting is in seconds: a value of 3 becomes 3000 ms.
                reportPostTimeout = msgAppGetJszy.getHttpRequestTimeout() * 1000;

                validCount = msgAppGetJszy.getMinReadCount();
                // Only the first URL slot is replaced, so the configured string becomes the sole
                // report target.
                lsReportUrl.set(0,msgAppGetJszy.getLsUrl());
            }

            subEvent();

            keepRun = true;
            // Bumped after keepRun is set so workers started by earlier inits see a different
            // count and stop, even if they never saw keepRun go false.
            runCount++;
            processTrays();
            processPosition();

            GxwlLog.i("[BusJSZY] ======== Init success. ======== ");

        } catch (Exception ex) {
        }
    }

    //endregion

    //region Process logic

    private void processTrays() {
        // Captures this init's count; the loop below exits as soon as a later init() changes
        // runCount.
        final int run = runCount;
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while (keepRun && run == runCount) {
                    try {
                        synchronized (lockTrayStart) {
                            // GPI 0 already high means a tray started while the previous one was
                            // being posted: it starts now instead of waiting for a notify.
                            if (firstGpiStatus != GPI_HIGH) {
                                lockTrayStart.wait();
                            }
                        }
                        // Tray start time is taken after the wake-up, so it lags the GPI edge by
                        // the scheduling delay.
                        long trayStart = SystemClock.now();
                        System.out.println("[BusJSZY] ======== Tray start ======== ");
                        synchronized (hpTagRow) {
                            // Drops reads left from the previous tray before isWorking lets new
                            // ones in.
                            hpTagRow.clear();
                        }

                        if (keepRun) {
                            // Also set here because the handler may have cleared it between GPI
                            // events; collection runs until the GPI 0 low notify.
                            isWorking = true;

                            synchronized (lockTrayOver) {
                                // Blocks until hEpcLog's GPI handler sees GPI 0 low, or dispose()
                                // wakes it.
                                lockTrayOver.wait();
                            }

                            if (keepRun) {
                                long trayOver = SystemClock.now();
                                System.out.println("[BusJSZY] ======== Tray over ======== ");

                                // Short trays are discarded: with the 10000 ms defaults a tray
                                // must last at least 20000 ms, so one of 15000 ms posts nothing.
                                if ((trayOver - trayStart) >= (startJudgeTime + overJudgeTime)) {

                                    HashMap<String, TagRow> nhpTagRow;
                                    synchronized (hpTagRow) {
                                        // Judged while holding the map lock so hEpcLog cannot
                                        // change counts mid-scan; the returned map holds the same
                                        // TagRow objects.
                                        nhpTagRow = judgeLegalTags(hpTagRow, trayStart, trayOver);
                                    }
                                    if (nhpTagRow != null && nhpTagRow.size() > 0) {
                                        SmokeTagData postData = new SmokeTagData();
                                        ArrayList<JszyTagItem> tagList = new ArrayList<>();
                                        for (Map.Entry<String, TagRow> entry : nhpTagRow.entrySet()) {
                                            JszyTagItem tagItem = new JszyTagItem();
                                            tagItem.setEpc(entry.getValue().getEpc());
                                            tagItem.setTid(entry.getValue().getTid());
                                            tagItem.setUserdata(entry.getValue().getUserdata());
                                            // Times are sent as the millisecond values from
                                            // SystemClock.now() converted to strings.
                                            tagItem.setFirstTime("" + entry.getValue().getlFirstTime());
                                            tagItem.setLastTime("" + entry.getValue().getlLastTime());
                                            tagItem.setTotalCount(entry.getValue().getAllAnt());
                                            tagList.add(tagItem);
                                        }
                                        postData.setSerialNo(deviceSerial);
                                        postData.setTagList(tagList);

                                        // IOException from the post goes to the loop's catch and
                                        // is dropped; the next tray proceeds normally.
                                        postSmokeTagData(postData);
                                    } else {
                                        System.out.println("[BusJSZY] ======== smoke not found. ======== ");
                                    }

                                }

                            }
                        }

                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    private void processPosition() {
        // Same run-count guard as the tray worker, so only the newest init's stack loop keeps
        // running.
        final int run = runCount;
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while (keepRun && run == runCount) {
                    try {
                        // Clearing before the wait means only reads made during this wait are
                        // judged.
                        synchronized (hpAnt5TagRow) {
                            hpAnt5TagRow.clear();
                        }
                        synchronized (lockPositionStart) {
                            try {
                                // Returns after stackJudgeTime ms, or earlier when GPI 1 goes high
                                // or dispose() notifies.
                                lockPositionStart.wait(stackJudgeTime);
                            } catch (Exception ex) {
                            }
                        }
                        if (keepRun) {
                            System.out.println("[BusJSZY] ======== Stack over ======== ");
                            long positionStart = SystemClock.now();

                            HashMap<String, TagRow> nhpAnt5TagRow;
                            synchronized (hpAnt5TagRow) {
                                // The window is always the last stackJudgeTime ms before now, even
                                // when a GPI 1 notify ended the wait early.
                                nhpAnt5TagRow = judgeStackTags(hpAnt5TagRow, positionStart - stackJudgeTime, positionStart);
                            }
                            if (nhpAnt5TagRow != null && nhpAnt5TagRow.size() > 0) {
                                StackTagData postData = new StackTagData();
                                ArrayList<JszyTagItem> tagList = new ArrayList<>();
                                for (Map.Entry<String, TagRow> entry : nhpAnt5TagRow.entrySet()) {
                                    JszyTagItem tagItem = new JszyTagItem();
                                    tagItem.setEpc(entry.getValue().getEpc());
                                    tagItem.setTid(entry.getValue().getTid());
                                    tagItem.setUserdata(entry.getValue().getUserdata());
                                    tagItem.setFirstTime("" + entry.getValue().getlFirstTime());
                                    tagItem.setLastTime("" + entry.getValue().getlLastTime());
                                    tagItem.setTotalCount(entry.getValue().getAllAnt());
                                    tagList.add(tagItem);
                                }
                                postData.setSerialNo(deviceSerial);
                                postData.setTagList(tagList);

                                postStackTagData(postData);
                            } else {
                                System.out.println("[BusJSZY] ======== Stack not found. ======== ");
                            }

                        }

                    } catch (Exception ex) {
                        try {
                            // Pauses after an error so a repeating failure cannot spin the loop at
                            // full speed.
                            Thread.sleep(1000);
                        } catch (Exception ex2) {

                        }
                    }
                }
            }
        });
    }

    //endregion

    //region Post http data
    private String postSmokeTagData(SmokeTagData reportData) throws IOException {
        String httpsUrl = "";
        String postResult = "";
        if (null != reportData) {
            if (lsReportUrl != null && lsReportUrl.size() > 0) {
                // Set once before the loop, so every URL receives the same report time.
                reportData.setReportTime(new Date());
                for (String urlItem : lsReportUrl) {
                    if (urlItem != null && !urlItem.isEmpty()) {
                        httpsUrl = urlItem + "SmokeTag";
                        // Posts run one after another; the value returned is the response from the
                        // last non-empty URL.
                        postResult = GxwlWebClient.getInstance().postJsonSyncRtJson(httpsUrl, reportData, reportPostTimeout);
                    }
                }
            }
        }
        return postResult;
    }

    private String postStackTagData(StackTagData reportData) throws IOException {
        String httpsUrl = "";
        String postResult = "";
        if (null != reportData) {
            if (lsReportUrl != null && lsReportUrl.size() > 0) {
                reportData.setReportTime(new Date());
                for (String urlItem : lsReportUrl) {
                    if (urlItem != null && !urlItem.isEmpty()) {
                        // Mirrors postSmokeTagData with the "StackTag" suffix; an IOException from
                        // any URL stops the remaining posts.
                        httpsUrl = urlItem + "StackTag";
                        postResult = GxwlWebClient.getInstance().postJsonSyncRtJson(httpsUrl, reportData, reportPostTimeout);
                    }
                }
            }
        }
        return postResult;
    }
    //endregion

    //region Basic helper

    public String getDefaultConfigToString() {
        String rt = "";
        try {
            // Builds the JSON for a disabled configuration (3000 ms windows, 3 s timeout, no URL);
            // returns "" if serialization fails.
            MsgAppGetJszy msgAppGetJszy = new MsgAppGetJszy();
            msgAppGetJszy.setOnOff(0);
            msgAppGetJszy.setStartTime(3000);
            msgAppGetJszy.setOverTime(3000);
            msgAppGetJszy.setStackTime(3000);
            msgAppGetJszy.setMinReadCount(0);
            msgAppGetJszy.setHttpRequestTimeout(3);
            msgAppGetJszy.setLsUrl("");
            ObjectMapper mapper = new ObjectMapper();
            rt = mapper.writeValueAsString(msgAppGetJszy);
        } catch (Exception ex) {
        }


        return rt;
    }

    //endregion

    //region Logic helper

    public HashMap<String, TagRow> judgeLegalTags(HashMap<String, TagRow> hpTagRow, long trayStart, long trayOver) {
        // Returns null for null input or on any exception during the scan; callers treat null like
        // an empty result.
        if (hpTagRow == null) {
            return null;
        }

        HashMap<String, TagRow> rt = new HashMap<>();
        try {
            for (Map.Entry<String, TagRow> entry : hpTagRow.entrySet()) {
                TagRow tagRow = entry.getValue();

                // Each pair of tests is symmetric, so it is just |firstTime - trayStart| <
                // startJudgeTime and |lastTime - trayOver| < overJudgeTime. Example with 10000 ms
                // tolerances: trayStart 100000, trayOver 130000, first 105000, last 125000, count
                // 6 with validCount 5 gives diffs of 5000 and 5000, so the tag is kept.
                if (entry.getValue().getAllAnt() >= validCount
                        && (Math.abs(tagRow.getlFirstTime() - trayStart) < startJudgeTime
                        || (Math.abs(trayStart - tagRow.getlFirstTime()) < startJudgeTime))
                        && (Math.abs(trayOver - tagRow.getlLastTime()) < overJudgeTime
                        || (Math.abs(tagRow.getlLastTime() - trayOver) < overJudgeTime))
                ) {
                    rt.put(entry.getKey(), entry.getValue());
                    System.out.println("=Smoke["+entry.getKey()+"]=");
                }
            }
        } catch (Exception ex) {
            rt = null;
        }
        return rt;
    }

    public HashMap<String, TagRow> judgeStackTags(HashMap<String, TagRow> hpTagRow, long trayStart, long trayOver) {
        if (hpTagRow == null) {
            return null;
        }
        HashMap<String, TagRow> rt = new HashMap<>();
        try {
            for (Map.Entry<String, TagRow> entry : hpTagRow.entrySet()) {
                TagRow tagRow = entry.getValue();
                // Both bounds are strict: with window 95000 to 100000, a last read at 97000
                // passes, while one at exactly 95000 or 100000 fails.
                if (entry.getValue().getAllAnt() >= validCount
                        && trayOver > tagRow.getlLastTime() && tagRow.getlLastTime() > trayStart) {
                    rt.put(entry.getKey(), entry.getValue());
                    System.out.println("=Stack[" + entry.getKey() + "]=");
                }
            }
        } catch (Exception ex) {
            rt = null;
        }
        return rt;
    }

    //endregion

    //region Basic handler

    HandlerGpiLog hGpiLog = new HandlerGpiLog() {
        @Override
        public void log(String readerName, LogGpiInfo msg) {
            // Stores the level for indices 0 to 3; other indices change nothing but still run the
            // checks below on the stored levels.
            switch (msg.getIndex()) {
                case 0: {
                    firstGpiStatus = msg.getLevel();
                    break;
                }
                case 1: {
                    secondGpiStatus = msg.getLevel();
                    break;
                }
                case 2: {
                    thirdGpiStatus = msg.getLevel();
                    break;
                }
                case 3: {
                    fourthGpiStatus = msg.getLevel();
                    break;
                }
            }

            // GPI 0 high/low marks tray start/over; GPI 1 high triggers a stack check
            try {
                // Acts on the stored level rather than the event's index, so any GPI event while
                // GPI 0 stays high sends another tray-start notify, which only has effect if the
                // tray worker is waiting on that lock.
                if (firstGpiStatus == GPI_HIGH) {
                    isWorking = true;
                    synchronized (lockTrayStart) {
                        lockTrayStart.notify();
                    }
                } else if (firstGpiStatus == GPI_LOW) {

                    isWorking = false;

                    synchronized (lockTrayOver) {
                        lockTrayOver.notify();
                    }
                }
                // Ends the stack worker's timed wait early, starting its judgment ahead of
                // schedule.
                if (secondGpiStatus == GPI_HIGH) {
                    synchronized (lockPositionStart) {
                        lockPositionStart.notify();
                    }
                }
            } catch (Exception ex) {
            }
        }
    };

    HandlerTagEpcLog hEpcLog = new HandlerTagEpcLog() {
        @Override
        public void log(String readerName, LogBaseEpcInfo info) {
            try {
                // Only reads whose result code is 0 are counted.
                if (info != null && info.getResult() == 0) {
                    LogBaseEpcInfo nTag = new LogBaseEpcInfo();
                    nTag.msgData = info.msgData;
                    // Unpacks the raw read into a fresh LogBaseEpcInfo to get antenna, EPC, TID
                    // and user data.
                    nTag.ackUnpack(info.cData);

                    // Antenna 5 feeds only the stack map; every other antenna can feed only the
                    // smoke map.
                    if (nTag.getAntId() == STACK_ANT_INDEX) {
                        if (STACK_TAG_DATA_LEN == nTag.getEpc().length()) {
                            synchronized (hpAnt5TagRow) {
                                // A repeat read raises the count and moves the last-read time; a
                                // new EPC gets first and last times both set to now.
                                if (hpAnt5TagRow.size() <= MAP_ROW_SIZE) {
                                    long timeNow = SystemClock.now();
                                    if (hpAnt5TagRow.containsKey(nTag.getEpc())) {
                                        TagRow tr = hpAnt5TagRow.get(nTag.getEpc());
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
                                        hpAnt5TagRow.put(nTag.getEpc(), tr);
                                    }
                                }
                                // No worker waits on this map's monitor; it is notified here while
                                // the lock is held.
                                hpAnt5TagRow.notify();
                            }
                        }

                    } else {
                        if (STACK_TAG_DATA_LEN != nTag.getEpc().length()) {
                            // Smoke reads are kept only between tray start and GPI 0 low, and only
                            // when the EPC starts with "91" and has length 32 or 24.
                            if (isWorking && nTag.getEpc().startsWith("91")
                                    && (nTag.getEpc().length() == SMOKE_TAG_EPC_LEN || nTag.getEpc().length() == SMOKE_TAG_EPC_LEN_1)) {
                                synchronized (hpTagRow) {
                                    if (hpTagRow.size() <= MAP_ROW_SIZE) {
                                        long timeNow = SystemClock.now();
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
                                    hpTagRow.notify();
                                }
                            }
                        }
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
    //endregion

    //region Gx handler

    public void subEvent() {
        // Locking on GxChannelManager.class makes the two subscriptions one step relative to other
        // code that locks that class.
        synchronized (GxChannelManager.class) {
            GxBase.getInstance().subTagEpcLog(hEpcLog);
            Gin.getInstance().subGpiLog(hGpiLog);
        }
    }

    public void unsubEvent() {
        synchronized (GxChannelManager.class) {
            // Removes the same handler objects that subEvent added, so the GPI and tag handlers
            // stop together.
            GxBase.getInstance().unsubTagEpcLog(hEpcLog);
            Gin.getInstance().unsubGpiLog(hGpiLog);
        }
    }
    //endregion
}
