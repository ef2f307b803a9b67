/*
 * Tracks passage direction through a channel from two GPI inputs and reports the RFID tags read
 * around each passage. The tag handler buffers reads per EPC in hpTagRow, and the GPI handler
 * pairs high edges on the in and out inputs into "in" or "out" reports. Those reports are queued
 * for a background worker. The worker takes the buffered tags for each report, keeps those read
 * recently enough, and tags them with the direction. It then either caches them through
 * BusResumeCache or sends them through GxChannelManager. init must run before anything is buffered
 * or reported, and dispose undoes it; both share the two locked collections and the working flags.
 */
package com.melrero.device.reader.business;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.business.channelguard.CLRCcbeportData;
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
import com.melrero.device.reader.protocol.gxwl.MsgAppGetDWChannelGuard;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.HexUtils;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 通道管理
 */
public class BusCcbChannelGuard {
    /**
     * Once the map holds more than 99 EPCs, every read is dropped, including count and time
     * updates for EPCs already in the map, because the size check returns before the lookup.
     */
    private static final int MAP_ROW_SIZE = 99;
    /**
     * triggerInOut only enqueues while fewer than 9999 reports are pending; later reports are
     * discarded.
     */
    private static final long QUEUE_MAX = 9999;

    private static BusCcbChannelGuard instance;

    /**
     * Lazily creates one shared instance on first call, using double-checked locking on the class.
     */
    public static BusCcbChannelGuard getInstance() {
        if (instance == null) {
            synchronized (BusCcbChannelGuard.class) {
                if (instance == null) {
                    instance = new BusCcbChannelGuard();
                }
            }
        }
        return instance;
    }

    /* 方向状态判断 */
    private static long inTime = 0;
    /**
     * inTime and outTime hold the time of the latest high edge on each input, with 0 meaning none
     * is pending; both return to 0 after a direction is reported. inOutInterval is in milliseconds
     * and is replaced by init from settings.
     */
    private static long outTime = 0;
    private static long inOutInterval = 2000;
    private int inGpiIndex = 0, outGpiIndex = 1;
    private final int GPI_HIGH = 1, GPI_LOW = 0;

    private String deviceSerial = "";
    private int reportPostTimeout = 1000;
    /**
     * Gates tag buffering only: it becomes true at the end of a successful init and false at the
     * start of dispose.
     */
    private boolean isWorking = false;

    public BusCcbChannelGuard() {
        // Handles each tag read with a zero result. It re-parses cData into a fresh
        // LogBaseEpcInfo, then records one TagRow per EPC. The first read sets both first and last
        // time, and each repeat bumps the allAnt counter and refreshes the last time.
        hEpcLog = new HandlerTagEpcLog() {
            @Override
            public void log(String readerName, LogBaseEpcInfo info) {
                try {
                    if (info == null)
                        return;
                    if (!isWorking)
                        return;
                    if (info.getResult() != 0)
                        return;
                    LogBaseEpcInfo nTag = new LogBaseEpcInfo();
                    nTag.msgData = info.msgData;
                    nTag.ackUnpack(info.cData);
                    synchronized (hpTagRow) {

                        if (hpTagRow.size() > MAP_ROW_SIZE) {
                            return;
                        }
                        long timeNow = SystemClock.now();

                        // A repeat read keeps the first read's TID, user data, RSSI and antenna;
                        // only the count and the last time change.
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
                            tr.setRssi(nTag.getRssi());
                            tr.setAntId(nTag.getAntId());
                            tr.setlFirstTime(timeNow);
                            tr.setlLastTime(timeNow);
                            hpTagRow.put(nTag.getEpc(), tr);
                        }
                    }
                } catch (Exception ex) {
                    System.out.println("[BusCcbChannelGuard][HandlerTagEpcLog] Exception:" + ex.getMessage());
                }
            }
        };

        hEpcLogOver = new HandlerTagEpcOver() {
            @Override
            public void log(String readerName, LogBaseEpcOver info) {
            }
        };

        hGpiLog = new HandlerGpiLog() {
            @Override
            public void log(String name, LogGpiInfo msg) {
                try {
                    // Only high levels count. Example: out goes high at 1000 and in at 2500 with
                    // an interval of 2000; 1500 <= 2000, so an "out" report spans 1000 to 2500.
                    // The reverse order gives "in". If the gap is too long, the newer edge is kept
                    // and waits for a partner.
                    if (msg.getLevel() == GPI_HIGH) {
                        if (msg.getIndex() == inGpiIndex) {
                            inTime = SystemClock.now();

                            if (outTime != 0 && inTime - outTime <= inOutInterval) {
                                System.out.println("[BusChannelGuard] - [out]");

                                CLRCcbeportData reportData = new CLRCcbeportData();
                                reportData.setSerialNo(deviceSerial);
                                reportData.setInOrOut("out");
                                reportData.setFirstTime(outTime);
                                reportData.setLastTime(inTime);
                                triggerInOut(reportData);

                                // Clearing both times stops a later edge from pairing with an edge
                                // already used.
                                inTime = 0;
                                outTime = 0;
                            }
                        }
                        if (msg.getIndex() == outGpiIndex) {
                            outTime = SystemClock.now();

                            if (inTime != 0 && outTime - inTime <= inOutInterval) {
                                System.out.println("[BusChannelGuard] - [in]");

                                CLRCcbeportData reportData = new CLRCcbeportData();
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
    }

    public void init() {
        try {
            // A value of "0" leaves the guard off and nothing is subscribed; any other value
            // continues.
            String temp = Settings.getUseSettingItem("EnableCCBChannelGuard").Value;
            if (temp.equals("0"))
                return;
            // 6C upload is turned off while the guard runs and turned back on in dispose.
            GxChannelManager.getInstance().setUpload6C(false);

            ObjectMapper mapperGetDWChannelGuard = new ObjectMapper();
            String strDWChannelGuard = Settings.getUseSettingItem("DwChannelGuard").Value;
            // A blank DwChannelGuard setting keeps the defaults. cycle arrives in seconds and is
            // stored in milliseconds, so 3 becomes 3000.
            if (strDWChannelGuard != null && !strDWChannelGuard.isEmpty()) {
                MsgAppGetDWChannelGuard msgAppGetDWChannelGuard = mapperGetDWChannelGuard.readValue(strDWChannelGuard,
                        MsgAppGetDWChannelGuard.class);
                inGpiIndex = msgAppGetDWChannelGuard.getInGpiIndex();
                outGpiIndex = msgAppGetDWChannelGuard.getOutGpiIndex();
                inOutInterval = msgAppGetDWChannelGuard.getInOutTimeout();
                deviceSerial = msgAppGetDWChannelGuard.getChannelNo();
                cycle = msgAppGetDWChannelGuard.getCycle() * 1000;
            }

            // Handlers are subscribed and the worker started before isWorking is set, so tag reads
            // arriving in between are ignored. GPI edges are not gated by this flag.
            subEvent();
            processReport();
            isWorking = true;
            System.out.println("[BusCcbChannelGuard] ======== Init success. ======== ");
        } catch (Exception ex) {
            System.out.println("[BusCcbChannelGuard] Init Exception: " + ex.getMessage());
        }
    }

    /**
     * Pending reports shared between the GPI handler, which produces them, and the worker, which
     * consumes them. The list is guarded by its own monitor and uses wait/notify.
     */
    private LinkedList<CLRCcbeportData> queueReport = new LinkedList<CLRCcbeportData>();
    private boolean keepProcessReport = false;

    /**
     * Starts the worker only if one is not already flagged as running, and drops any reports left
     * from before. Each wake-up from wait simply loops again, so the flag is rechecked before the
     * next poll.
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

                            try {
                                CLRCcbeportData report = null;

                                synchronized (queueReport) {
                                    if (queueReport.size() <= 0) {
                                        queueReport.wait();
                                    } else {
                                        report = queueReport.poll();
                                    }
                                }

                                if (report != null) {

                                    // This drains the whole tag buffer. If nothing qualifies, the
                                    // tags stay null or empty and the report is skipped.
                                    getTagByFirstLastTime(report);
                                    if (report.getTags() == null || report.getTags().size() <= 0)
                                        continue;
                                    for (LogBaseEpcInfo tagItem : report.getTags()) {
                                        // Direction code 0 means in and 1 means out; pack() then
                                        // rebuilds cData, whose length is logged.
                                        if (report.getInOrOut().equals("in"))
                                            tagItem.setDirection(0);
                                        else if (report.getInOrOut().equals("out"))
                                            tagItem.setDirection(1);

                                        tagItem.msgData = null;
                                        tagItem.pack();

                                        System.out
                                                .println("[BusCcbChannelGuard][processReport] PostTag:" + tagItem.cData.length);
                                        // With autoCache on, tags are appended to BusResumeCache
                                        // and getCache runs once per report after the batch.
                                        // Otherwise each tag is sent directly.
                                        if (GxChannelManager.getInstance().autoCache) {
                                            BusResumeCache.getInstance().addLast6C(tagItem);
                                        } else {
                                            GxChannelManager.getInstance().sendPcUnsynMsg(tagItem);
                                        }
                                    }
                                    if (GxChannelManager.getInstance().autoCache) {
                                        BusResumeCache.getInstance().getCache();
                                    }
                                }
                            } catch (Exception ex) {
                                // The one-second pause after a failure keeps a repeating error
                                // from spinning the loop.
                                try {
                                    System.out.println("[BusCcbChannelGuard][processReport] Exception:" + ex.getMessage());
                                    Thread.sleep(1000);
                                } catch (Exception exx) {
                                }
                            }
                        }
                        // Resetting the flag on exit lets a later processReport start a new
                        // worker.
                        keepProcessReport = false;
                    }
                });
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Runs a full teardown and setup, so changed settings take effect.
     */
    public void reInit() {
        try {
            dispose();
            init();
        } catch (Exception ex) {
        }
    }

    /**
     * Stops buffering first, restores 6C upload and unsubscribes. It then clears the loop flag and
     * notifies the queue so a waiting worker wakes, sees the flag and exits; the 200 ms sleep
     * gives it time. Pending reports are cleared on the next processReport, not here.
     */
    public void dispose() {
        try {
            isWorking = false;
            GxChannelManager.getInstance().setUpload6C(true);
            unsubEvent();
            keepProcessReport = false;
            synchronized (queueReport) {
                queueReport.notify();
            }
            Thread.sleep(200);
            System.out.println("[BusCcbChannelGuard] ======== dispose success. ======== ");
        } catch (Exception ex) {
            System.out.println("[BusCcbChannelGuard] dispose exception: " + ex.getMessage());
        }
    }

    /**
     * cycle is the look-back window in milliseconds before a report's first time. validCount is
     * the minimum read count; with 1, a single read qualifies.
     */
    private int cycle = 2000;
    private int validCount = 1;

    private int checkWorkingTimeInterval = 2000;
    private Object lockCheckWorkingTime = new Object();
    /**
     * Tag buffer keyed by EPC string, guarded by its own monitor and shared by the tag handler and
     * the worker.
     */
    private HashMap<String, TagRow> hpTagRow = new HashMap<String, TagRow>();

    /**
     * Copies and clears the buffer under the lock, so the handler can keep adding while filtering
     * runs unlocked. A tag is kept if its count is at least validCount and it was last seen after
     * firstTime - cycle. Example: firstTime 10000 and cycle 2000 keep tags last seen after 8000;
     * one last seen at 7500 is dropped and lost, since the buffer was cleared.
     */
    private void getTagByFirstLastTime(CLRCcbeportData rd) {
        HashMap<String, TagRow> hpTagRowC = new HashMap<String, TagRow>();
        synchronized (hpTagRow) {
            for (Map.Entry<String, TagRow> item : hpTagRow.entrySet()) {
                hpTagRowC.put(item.getKey(), item.getValue());
            }
            hpTagRow.clear();
        }
        if (hpTagRowC.size() > 0) {
            ArrayList<LogBaseEpcInfo> tags = new ArrayList<LogBaseEpcInfo>();
            for (Map.Entry<String, TagRow> item : hpTagRowC.entrySet()) {
                if (item.getValue().getAllAnt() >= validCount) {
                    if (item.getValue().getlLastTime() > rd.getFirstTime() - cycle) {
                        TagRow row = item.getValue();
                        LogBaseEpcInfo reportItem = new LogBaseEpcInfo();
                        reportItem.setEpc(row.getEpc());
                        reportItem.setbEpc(row.getBepc());
                        reportItem.setTid(row.getTid());
                        // The TID bytes are filled only when a TID string was read.
                        if (row.getTid() != null)
                            reportItem.setbTid(HexUtils.hexString2Bytes(row.getTid()));
                        reportItem.setUserdata(row.getUserdata());
                        reportItem.setbUser(row.getBuserdata());
                        // PC is sent as zero; antenna and RSSI are narrowed to a byte.
                        reportItem.setPc((short) 0);
                        reportItem.setAntId((byte) row.getAntId());
                        reportItem.setRssi((byte) row.getRssi());
                        tags.add(reportItem);
                    }
                }
            }
            rd.setTags(tags);
        }
    }

    /**
     * Called from the GPI handler; each enqueued report wakes the single waiting worker.
     */
    private void triggerInOut(CLRCcbeportData report) {
        try {
            if (queueReport.size() < QUEUE_MAX) {
                synchronized (queueReport) {
                    queueReport.offer(report);
                    queueReport.notify();
                }
            }
        } catch (Exception ex) {
        }
    }

    // ----------------------------- gpio -----------------------------
    HandlerGpiLog hGpiLog;

    // ----------------------------- 6C -----------------------------
    HandlerTagEpcLog hEpcLog;
    HandlerTagEpcOver hEpcLogOver;

    /**
     * Registers the tag and GPI handlers; hEpcLogOver is not registered here.
     */
    public void subEvent() {
        synchronized (BusChannelGuard.class) {
            GxBase.getInstance().subTagEpcLog(hEpcLog);
            Gin.getInstance().subGpiLog(hGpiLog);
        }
    }

    /**
     * Removes the same two handlers that subEvent registered.
     */
    public void unsubEvent() {
        synchronized (BusChannelGuard.class) {
            GxBase.getInstance().unsubTagEpcLog(hEpcLog);
            Gin.getInstance().unsubGpiLog(hGpiLog);
        }
    }

}
